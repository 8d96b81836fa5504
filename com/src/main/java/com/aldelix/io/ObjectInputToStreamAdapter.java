package com.aldelix.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;

/**
 * <p>An <code>InputStream</code> backed by an <code>ObjectInput</code>.
 * All calls to this <code>InputStream</code> are forwarded to the backing
 * <code>ObjectInput</code>.</p>
 */
public class ObjectInputToStreamAdapter extends InputStream
{
	/**
	 * <p>The backing <code>ObjectInput</code>.</p>
	 */
	private final ObjectInput _input;

	/**
	 * <p>Constructs a new <code>ObjectInputToStreamAdapter</code>
	 * from the given <code>ObjectInput</code>.</p>
	 * 
	 * @param input Backing <code>ObjectInput</code> to
	 *              wrap.
	 */
	public ObjectInputToStreamAdapter(ObjectInput input)
	{
		// Every method below forwards to this object unchanged, with no counting or buffering.
		_input = input;
	}

	/**
	 * <p>Just calls {@link #_input}{@link ObjectInput#read()}.</p>
	 * 
	 * @return value returned from {@link ObjectInput#read()}
	 * @throws IOException from backing {@link ObjectInput#read()}
	 */
	@Override
	public int read() throws IOException
	{
		return _input.read();
	}

	/**
	 * <p>Just calls {@link #_input}{@link ObjectInput#read(byte[], int, int)}.</p>
	 * 
	 * @param buffer buffer to read data into
	 * @param bufferOffset offset within buffer
	 * @param count maximum number of bytes to read and place into buffer
	 * @return number of bytes actually read
	 */
	@Override
	public int read(byte[] buffer, int bufferOffset, int count) throws IOException
	{
		// ObjectInput shares the InputStream contract here: the number of bytes read, or -1 at end
		// of stream.
		return _input.read(buffer, bufferOffset, count);
	}

	/**
	 * <p>Just calls {@link #_input}{@link ObjectInput#available()}.</p>
	 *
	 * @return estimated count of bytes that can be read
	 */
	@Override
	public int available() throws IOException
	{
		// Without this override InputStream would return 0 whatever the backing input has ready.
		return _input.available();
	}

	/**
	 * <p>Just calls {@link #_input}{@link ObjectInput#close()}.</p>
	 */
	@Override
	public void close() throws IOException
	{
		// Closing this adapter also closes the backing ObjectInput.
		_input.close();
	}
}
