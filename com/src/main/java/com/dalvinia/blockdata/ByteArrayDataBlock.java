/*
 * Views a slice of a byte array given by offset and length. Streams and ByteBuffers read that
 * slice directly. compact returns a new block holding only the slice, unless the slice is empty or
 * already spans the whole array.
 */
package com.dalvinia.blockdata;

import com.aldelix.util.ByteArrayUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;

public class ByteArrayDataBlock
	implements BufferedDataBlock, Serializable
{
	public ByteArrayDataBlock( byte[] data )
	{
		// A null array throws NullPointerException here, from data.length.
		this( data, 0, data.length );
	}
	
	public ByteArrayDataBlock( byte[] data, int offset, int length )
	{
		// Rejects a negative offset or a slice that runs past the array, such as offset 8 and
		// length 3 in a 10-byte array.
		if( offset<0 || data.length < offset+length )
		{
			throw new IllegalArgumentException();
		}
		_buffer = data;
		_offset = offset;
		_length = length;
	}
	
	/** Gets an input stream to process the block */
	@Override
	public InputStream getInputStream()
	{
		return new ByteArrayInputStream(_buffer,_offset,_length);
	}
	
	/** Get the length of the input */
	@Override
	public int getInputLength()
	{
		return _length;
	}
	
	@Override
	public DataBlock compact()
	{
		// Every empty slice maps to the shared EMPTY_BLOCK.
		if( _length == 0 )
		{
			return EMPTY_BLOCK;
		}
		if(_offset == 0 && _length == _buffer.length )
		{
			return this;
		}
		
		// For example, offset 2 and length 5 in a 10-byte array become a new 5-byte array at
		// offset 0.
		byte[] buf=ByteArrayUtils.copy(_buffer,_offset,_length);
		
		return new ByteArrayDataBlock(buf);
	}
	
	@Override
	public ByteBuffer getBuffer()
	{
		// Position is set to the offset and limit to offset plus length, but the whole array stays
		// as backing, so absolute indexes count from the array start.
		return ByteBuffer.wrap(_buffer,_offset,_length);
	}
	
	private final byte[] _buffer;
	private final int _offset;
	private final int _length;

	private static final long serialVersionUID = 2242962902641383167L;

	public static final ByteArrayDataBlock EMPTY_BLOCK=
		new ByteArrayDataBlock( ByteArrayUtils.EMPTY_DATA );
}
