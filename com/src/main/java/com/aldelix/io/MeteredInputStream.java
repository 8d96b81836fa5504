package com.aldelix.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that keeps track of how many bytes have
 * been read from it.  Useful for estimating progress on
 * operations that read an entire stream.
 */

public class MeteredInputStream extends FilterInputStream
{
	/**
	 * Create a metered input stream by wrapping the given
	 * input stream.
	 */
	public MeteredInputStream(InputStream in)
	{
		super(in);
	}

	/**
	 * Reads the next byte of data from the input stream.
	 */

	public synchronized int read() throws IOException
	{
		int n = in.read();

		// End of stream returns -1, so only a real byte advances the count.
		if (n >= 0)
			_bytes_read++;

		return n;
	}

	/**
	 * Reads up to <code>len</code> bytes of data from this input
	 * stream into an array of bytes.
	 */

	public synchronized int read(byte b[], int off, int len) throws IOException
	{
		int n = in.read(b, off, len);

		// A count of -1 at end of stream, or 0 when len is 0, leaves the total unchanged.
		if (n > 0)
			_bytes_read += n;

		return n;
	}

	/**
	 * Skips over and discards <code>n</code> bytes of data from
	 * this input stream.
	 */

	public synchronized long skip(long n) throws IOException
	{
		long m = in.skip(n);

		if (m > 0)
			_bytes_read += m;

		return m;
	}

	/**
	 * Get the number of bytes read from this input stream.
	 */
	public synchronized long getBytesRead()
	{
		return _bytes_read;
	}

	//	from FilterInputStream
	/**
	* Marks the current position in this input stream. A subsequent call to
	* the <code>reset</code> method repositions this stream at the last marked
	* position so that subsequent reads re-read the same bytes.
	*/
	public synchronized void mark(int readlimit)
	{
		in.mark(readlimit);
		// Remembers the count at the mark so reset can rewind the meter along with the stream.
		_mark = _bytes_read;
	}

	//	from FilterInputStream
	/**
	* Repositions this stream to the position at the time the
	* <code>mark</code> method was last called on this input stream.
	*/
	public synchronized void reset() throws IOException
	{
		// A starting value of -1 means mark was never called; rewinding the count to -1 here would
		// corrupt it.
		if (_mark == -1)
			throw new IOException("Mark not set");

		in.reset();
		// Bytes read again after a reset are counted again from the marked total.
		_bytes_read = _mark;		
	}
    
	//	# of bytes read from stream
	private long _bytes_read = 0;
	//	# of bytes at last mark
	private long _mark = -1;
}
