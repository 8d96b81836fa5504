package com.aldelix.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * An output stream that keeps track of how many bytes have
 * been written to it.  Useful for estimating progress on
 * operations that write an entire stream.
 */

public class MeteredOutputStream extends FilterOutputStream
{
	/**
	 * Create a metered output stream by wrapping the given
	 * output stream.
	 */
	public MeteredOutputStream(OutputStream out)
	{
		super(out);
	}

	/**
	 * Writes the specified byte to this output stream.
	 */

	public synchronized void write(int b) throws IOException
	{
		out.write(b);
		// Counted after the wrapped write succeeds; if it throws, the byte is not counted.
		_bytes_written++;
	}

	/**
	 * Writes <code>len</code> bytes from the specified byte array
	 * starting at offset <code>off</code> to this output stream.
	 */

	public synchronized void write(byte b[], int off, int len) throws IOException
	{
		try
		{
			out.write(b, off, len);
			// Counted only after the write returns, so a write that fails outright adds nothing.
			_bytes_written += len;
		}
        catch (InterruptedIOException e)
        {
			//	Need to keep track of the bytes that really *were* written.
			_bytes_written += e.bytesTransferred;

			//	And re-throw the exception so that the caller can deal with it.
			throw e;
        }
	}

	/**
	 * Get the number of bytes written to this output stream.
	 */
	public synchronized long getBytesWritten()
	{
		return _bytes_written;
	}

	//	# of bytes written to stream
	private long _bytes_written = 0;
}
