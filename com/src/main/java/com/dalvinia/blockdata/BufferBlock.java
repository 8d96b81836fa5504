package com.dalvinia.blockdata;

import com.aldelix.io.ByteBufferInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Block for holding data fragments
 */
public class BufferBlock
	implements BufferedDataBlock
{
	/**
	 * The buffer is kept, not copied; only its position-to-limit region counts as data.
	 */
	public BufferBlock( ByteBuffer buffer )
	{
		if( buffer == null )
		{
			throw new NullPointerException("buffer");
		}
		_buffer = buffer;
	}
	
	/** Get the length of the input */
	@Override
	public int getInputLength() {
		return _buffer.remaining(); // Return the 'usable' length (not buffer length)
	}
	
	@Override
	public DataBlock compact() {
		return this;
	}

	/** Gets an input stream to process the block */
	@Override
	public InputStream getInputStream()
		throws IOException
	{
		return new ByteBufferInputStream(getBuffer());
	}

	/**
	 * Get the buffer representing this block. Note: the buffer is a duplicate of the backing buffer and
	 * it is legal to change it's position, limits, and mark elements.
	 */
	@Override
	public ByteBuffer getBuffer()
	{
		// The duplicate has its own position and limit but shares content, so writes through it
		// change this block.
		return _buffer.duplicate();
		// FIXME: CONCURRENCY: We're giving access to the internal array.
 	}
	
	protected final ByteBuffer _buffer;
	
}
