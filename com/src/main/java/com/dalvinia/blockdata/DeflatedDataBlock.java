/*
 * Keeps data deflate-compressed in a backing block and inflates it on each read, reporting the
 * uncompressed size as the input length. copyAndCompress builds one from a stream, counting raw
 * bytes as they enter the compressor.
 */
package com.dalvinia.blockdata;

import com.aldelix.io.MeteredInputStream;
import com.aldelix.net.StreamUtils;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.zip.DeflaterInputStream;
import java.util.zip.InflaterInputStream;

/**
 * Deflated block
 */
public class DeflatedDataBlock
  extends FilteredDataBlock
  implements Serializable
{
	protected DeflatedDataBlock( DataBlock backing_block, int length )
	{
		super(backing_block);
        _length = length;
	}
	
	@Override
	public InputStream getInputStream()
	  throws IOException
	{
		// Each call opens a new inflater over a new backing stream, so streams do not affect one
		// another.
		return new InflaterInputStream( getBacking().getInputStream());
	}
	
	@Override
	public int getInputLength()
	{
		return _length;
	}
	
	public static DeflatedDataBlock copyAndCompress( InputStream in, int length_hint )
	  throws IOException
	{
		// The meter sits beneath the deflater, so getBytesRead counts uncompressed input bytes,
		// which become the block's logical length.
		MeteredInputStream metered = new MeteredInputStream(in);
		ByteArrayBuffer compressed=
		  StreamUtils.readAndClose( length_hint, new DeflaterInputStream(metered) );
		
		return new DeflatedDataBlock( new ByteArrayBufferBlock(compressed), (int) metered.getBytesRead() );
	}
	
    private final int _length;
	private static final long serialVersionUID = -7980897963097933028L;	
}
