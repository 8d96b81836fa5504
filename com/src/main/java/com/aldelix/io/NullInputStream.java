package com.aldelix.io;

import java.io.InputStream;

/**
 * An input stream that is always at its end: every read gives end of stream.
 */

public class NullInputStream extends InputStream
{
	/**
	 * Constructs a new NullInputStream.
	 */
	public NullInputStream()
	{
	}

	/**
	 * @return -1, the end of the stream.
	 */
	public int read()
	{
		// Keeps no state, so every call gives -1.
		return -1;
	}

	/**
	 * @return -1, the end of the stream, unless no bytes were asked for.
	 */
	public int read(byte[] b, int off, int len)
	{
		// A read of nothing reads nothing, as InputStream specifies.
		return len == 0 ? 0 : -1;
	}

	/**
	 * @return 0, nothing is ever available.
	 */
	public int available()
	{
		return 0;
	}
}
