package com.dalvinia.blockdata;

import java.io.Serializable;

/**
 * Data block used to filter data blocks. Guarantees that backing data & block are lock-stepped.
 */
public abstract class FilteredDataBlock
  implements DataBlock, Serializable
{
	/**
	 * A null backing block is rejected with a NullPointerException.
	 */
	protected FilteredDataBlock( DataBlock backing_block )
	{
		changeBacking(backing_block);
	}
	private void changeBacking(DataBlock new_block)
	{
		if( new_block == null )
		{
			throw new NullPointerException("input");
		}
		_backing_block = new_block;
	}
	
	protected synchronized void setBacking( DataBlock new_block )
	{
		changeBacking(new_block);
	}
	
	/**
	 * Get the backing block. The exclusive lock is held when the backing block is set on this
	 * block. You must also hold the exclusive lock to safely access the backing block field.
	 * @return Backing block
	 */
	public synchronized DataBlock getBacking()
	{
		return _backing_block;
	}
	
	/**
	 * Compact block. It's possible the block will not change if the underlying
	 * block is non-compactable.
	 */
	@Override
	public synchronized DataBlock compact()
	{
		changeBacking( _backing_block.compact() );
		return this;
	}
	
	private DataBlock _backing_block;
	private static final long serialVersionUID = 3325292040519172900L;
}
