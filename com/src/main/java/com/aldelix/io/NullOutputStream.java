package com.aldelix.io;

import java.io.OutputStream;

/**
 * An output stream that sucks data right into the Great Abyss
 * of Nothingness --- writes are essentially turned into no-ops.
 */

public class NullOutputStream extends OutputStream
{
	/**
	 * Constructs a new NullOutputStream.
	 */
	public NullOutputStream()
	{
	}

	/**
	 * <p>Writes the specified <code>byte</code> to this output stream.</p>
	 * 
	 */

	public void write(int b)
	{
		//	The byte is discarded.
	}

	/**
	 * <p>Writes <code>len</code> bytes from the specified
	 * <code>byte</code> array starting at offset <code>off</code> to this
	 * output stream.</p>
	 * 
	 */

	public void write(byte[] b, int off, int len)
	{
		//	At this point, we are actually discarding data.
	}
}
