/*
 * Presents the filled part of a ByteArrayBuffer as a data block. Streams and ByteBuffers read
 * straight from the buffer's array, bounded by its data length, and a missing array yields empty
 * data. compact compacts the buffer and returns a ByteArrayDataBlock over the whole resulting
 * array.
 */
package com.dalvinia.blockdata;

import com.aldelix.util.ByteArrayUtils;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;

public class ByteArrayBufferBlock
	implements BufferedDataBlock, Serializable
{
	public ByteArrayBufferBlock( final ByteArrayBuffer buffer )
	{
		if( buffer == null )
		{
			throw new NullPointerException();
		}
		_buffer = buffer;
	}
	
	/**
	 * The stream starts at startidx and ends at startidx plus min(length, limit), capped by the
	 * array size. For example, data length 10, limit 4 and startidx 2 give bytes 2 to 5.
	 */
	public static ByteArrayInputStream getInputStream(ByteArrayBuffer buffer, int startidx, int limit)
	{
		byte[] data;
		int length;
		if( buffer == null )
		{
			length = 0;
			data = null;
		}
		else
		{
			// The end comes from getDataLength, not from the array size.
			data = buffer.peekByteArray();
			length = buffer.getDataLength();
		}
		
		if( data == null )
		{
			data = ByteArrayUtils.EMPTY_DATA;
		}
		
		return new ByteArrayInputStream( data, startidx, Math.min(length, limit) );
	}
	
	public static ByteArrayInputStream getInputStream(ByteArrayBuffer buffer)
	{
		// With Integer.MAX_VALUE as the limit, the data length alone sets the size.
		return getInputStream( buffer, 0, Integer.MAX_VALUE );		
	}

	/** Gets an input stream to process the block */
	@Override
	public InputStream getInputStream()
	{
		return getInputStream(_buffer);
	}
	
	/** Get the length of the input */
	@Override
	public int getInputLength()
	{
		if( _buffer == null )
		{
			return 0;
		}
		else
		{
			return _buffer.getDataLength();
		}
	}
	
	@Override
	public DataBlock compact()
	{
		byte[] temp;
		if( _buffer == null )
		{
			temp = null;
		}
		else
		{
			_buffer.compact();
			temp = _buffer.peekByteArray(); // compact may have swapped to new buffer
		}
		
		if( temp == null )
		{
			temp = ByteArrayUtils.EMPTY_DATA; // substitute empty byte array
		}
		return new ByteArrayDataBlock( temp );
	}
	
	@Override
	public ByteBuffer getBuffer()
	{
		final byte[] snapshot;
		if ( _buffer == null )
		{
			snapshot = null;
		}
		else
		{
			snapshot = _buffer.peekByteArray();
		}
		if( snapshot == null )
		{
			return ByteBuffer.wrap(ByteArrayUtils.EMPTY_DATA);
		}
		else
		{
			// wrap does not copy, so the ByteBuffer shares the buffer's array and covers positions
			// 0 up to the data length.
			return ByteBuffer.wrap(snapshot, 0, _buffer.getDataLength() );
		}
	}
	
	private final ByteArrayBuffer _buffer;
	private static final long serialVersionUID = -471104386335160299L;
	
}
