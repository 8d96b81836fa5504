package com.dalvinia.blockdata;

import com.aldelix.io.InputStreamProvider;

/**
 * Object which can expose its data block as an Input Stream using its underlying representation.
 * Conversions between data formats is not performed.
 *
 */
public interface DataBlock
	extends InputStreamProvider
{
	/**
	 * Get the logical length of the data block. The logical length may be different from that
	 * of the underlying data (as is the case with compressed data).
	 * 
	 * @return Logical length
	 */
	public int getInputLength();
	
	/**
	 * Compact this block. If possible, it will create a version of the
	 * block that takes up less memory; otherwise the block itself may be returned.
	 * 
	 * @return Compacted data block 
	 */
	public DataBlock compact();
}
