package com.dalvinia.blockdata;

import com.aldelix.io.ByteArrayBufferOutputStream;

import java.io.IOException;
import java.util.zip.DeflaterOutputStream;

/**
 * Output stream that deflates the written data into a DeflatedDataBlock,
 * available from getBlock() once the stream is closed.
 */
public class DeflatedDataBlockWriter
	extends DeflaterOutputStream
{

	public DeflatedDataBlockWriter( int len_hint )
	{
		super( new ByteArrayBufferOutputStream(len_hint) );
	}
	
	@Override
	public void close()
		throws IOException
	{
		// The total is read before super.close, which finishes the deflater; only the first close
		// builds the block, later closes keep it.
		int len = 0;
		if( _block == null )
		{
			len = this.def.getTotalIn();
		}
		super.close();
		if( _block == null )
		{
			_block =
				new DeflatedDataBlock(
					new ByteArrayBufferBlock(
					  ((ByteArrayBufferOutputStream)out).getBuffer() ),
					  len );
		}
	}
	
	/**
	 * Only usable after close, because the compressed buffer is incomplete until the deflater
	 * finishes.
	 */
	public DeflatedDataBlock getBlock()
	{
		if( _block == null )
		{
			throw new IllegalStateException("not closed");
		}
		return _block;
	}
	
	private DeflatedDataBlock _block = null;
}
