package com.aldelix.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * An output stream that keeps track of how many bytes have
 * been written to it, and with how much time was consumed.
 */

public class TimedOutputStream extends MeteredOutputStream
{
	/**
	 * Create a timed output stream by wrapping the given
	 * output stream.
	 */
	public TimedOutputStream(OutputStream out)
	{
		super(out);
	}

	/**
	 * Writes the specified byte to this output stream.
	 */
	public synchronized void write(int b) throws IOException
	{
		long time_before = System.nanoTime();
		
		try
		{
			super.write(b);
		}
		finally
		{
			// The finally block counts time even when the write throws, so failed attempts add to
			// the total.
			_time_consumed_ns += ((System.nanoTime() - time_before));
		}
	}

	/**
	 * Writes <code>len</code> bytes from the specified byte array
	 * starting at offset <code>off</code> to this output stream.
	 */
	public synchronized void write(byte b[], int off, int len) throws IOException
	{
		long time_before = System.nanoTime();
		
		try
		{
			super.write(b, off, len);
		}
		finally
		{
			_time_consumed_ns += ((System.nanoTime() - time_before));
		}
	}

	/**
	 * Get the time consumed writing to this output stream.
	 */
	public synchronized long getTimeConsumed(TimeUnit unit)
	{
        return unit.convert(_time_consumed_ns, TimeUnit.NANOSECONDS);
	}
    
	/**
	 * Get the time consumed writing to this output stream.
	 */
	private synchronized double preciseTimeConsumed(TimeUnit unit)
	{
        // Returns a fraction of the unit instead of the truncated whole value; for example,
        // 1,500,000 ns in MILLISECONDS is 1.5.
        return ((double)_time_consumed_ns / (double)unit.toNanos(1));
	}
    
	/**
	 * Get the average throughput of the output stream so far,
     * in bytes per time unit.
	 */
	public synchronized double getAverageSpeed(TimeUnit unit)
	{
		double bytes = getBytesWritten();
		double time_consumed = preciseTimeConsumed(unit);
        
		// Before anything is written this is 0/0, which gives NaN.
		return (bytes / time_consumed);
	}

	/**
	 * Estimate the amount of time that would be required to
     * write another <b>len</b> bytes to output stream, given
     * how much time was consumed writing the bytes so far.
	 */
	public synchronized double estimateTimeRequiredToWrite(int len, TimeUnit unit)
	{
		double time_consumed = preciseTimeConsumed(unit);
		double bytes = getBytesWritten();
        
        // Scales the average time per byte so far; for example, 2 s for 1000 bytes gives 1 s for
        // 500 more.
        return ((time_consumed / bytes) * len);
	}
    
	//	time consumed writing to stream, in nanoseconds
	private long _time_consumed_ns = 0;
}
