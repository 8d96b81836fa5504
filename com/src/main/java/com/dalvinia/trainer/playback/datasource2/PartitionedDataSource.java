package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;

import java.util.Collection;
import java.util.Collections;

/**
 * Represents an {@link DataSource} sub-region of another {@link 
 * PartitionableDataSource} and reference that {@link 
 * PartitionableDataSource} in its internal representation.
 */
public abstract class PartitionedDataSource<Implementation extends IDataSourceAssembler> 
   extends AbstractCompoundDataSource<Implementation> implements PartitionableDataSource<Implementation>
{
   /**
    * Implementation detail:  this is not muted by the constructor into 
    * an immutable
    */
   protected final PartitionableDataSource<Implementation> _parent_source;

   /**
    * Implementation detail: offset that this {@link DataSource} begins 
    * at.
    */
   protected final int _offset;

   /**
    * Implementation detail:  total number of bytes that this {@link 
    * DataSource} contains.
    */
   protected final int _length;
   private static final long serialVersionUID = 3797760005854554218L;

   /**
    * Constructor used to define the parent {@link DataSource} and the 
    * region the subclass represents.
    * @param context {@link DataSourceInitializer} that contains the 
    * copyable meta data
    * @param parent_source parent {@link DataSource} that the subclass 
    * references in its internal representation (Non-null)
    * @param partition_offset zero-indexed starting offset
    * @param partition_length number of consecutive bytes included in 
    * the partition
    */
   protected PartitionedDataSource(DataSourceInitializer context, PartitionableDataSource parent_source, 
      int partition_offset, int partition_length)
   {
      super(context);
      // The region is checked against the parent once, so later reads can trust _offset and
      // _length.
      validateSubRegion(parent_source, partition_offset, partition_length);
      _parent_source = parent_source;
      _offset = partition_offset;
      _length = partition_length;
   }

	/**
	 * @see PartitionableDataSource#write(IDataSourceAssembler)
	 */
	public void write(IDataSourceAssembler assembler) throws OutOfDataError
	{
      _parent_source.writeRegion(assembler.getAssembler(), _offset, _length);
	}

	/**
	 * @see PartitionableDataSource#getSourceAt(int, int)
	 */
	public DataSource getSourceAt(int offset, int length)
	{
      validateSubRegion(this, offset, length);
      // The whole partition returns this. Any sub-range goes straight to the parent, so partitions
      // never nest.
      if (offset == 0 && length == _length)
         return this;
      else
      {
         return _parent_source.getSourceAt(_offset + offset, length);
      }
	}

	/**
	 * @see PartitionableDataSource#writeRegion(DataSourceAssembler, int, int)
	 */
	public void writeRegion(DataSourceAssembler assembler, int offset, int length) throws OutOfDataError
	{
      validateSubRegion(this, offset, length);
      _parent_source.writeRegion(assembler, _offset + offset, length);
	}

	
   /**
    * @return zero-indexed starting offset in bytes
    */
   public int getOffset()
   {
      return _offset;
   }

   /**
    * @return length in bytes
    */
   public int getLength()
   {
      return _length;
   }
   
   
   public ConstantDataSource getStartingValue()
   {
      ConstantDataSource startingValue = _parent_source.getStartingValue();
      // Cuts the parent's starting value with this partition's own window. It assumes the parent
      // offers one.
      return startingValue.getSourceAt(_offset, _length);
   }

   public PartitionableDataSource replaceRegion(int offset, int length, DataSource replacement, DataSourceReplacementConflictHandler handler)
   {
      DataSourceReplacementContext context = new DataSourceReplacementContext<Implementation>(handler);
      return replaceRegion(offset, length, replacement, context);
   }

	/**
	 * @see com.dalvinia.trainer.playback.datasource2.AbstractCompoundDataSource#wrapChildReplacements(DataSourceReplacementContext)
	 */
	@SuppressWarnings("unchecked")
	protected DataSource wrapChildReplacements(DataSourceReplacementContext replacements)
	{
      DataSource new_data_source = _parent_source.replaceReferences(replacements);
      // When the parent changed, the conflict handler decides how this partition is carried over
      // to the new parent.
      if (new_data_source == _parent_source)
         return this;
      else
         return replacements.getConflictHandler().extractChildFromReplacedParent(new_data_source, this);
	}

	/**
	 * @see DataSource#getReferences()
	 */
	public Collection<DataSource<Implementation>> getReferences()
	{
      return Collections.singleton((DataSource<Implementation>) _parent_source);
	}

   /**
    * Access to the internal parent object of the instance.  
    * Implementators of the interface should make it a point to make 
    * this datum available (if there is one).
    */
   public PartitionableDataSource getParentSource()
   {
      return _parent_source;
   }
   
   public int hashCode()
   {
      // Rotating offset and length keeps swapped pairs, such as offset 1/length 2 and offset
      // 2/length 1, from hashing alike.
      return _parent_source.hashCode() ^ Integer.rotateLeft(_offset, 8) ^ Integer.rotateRight(_length, 8);
   }
   
	public boolean equals(Object other)
	{
		if (other == null)
			return false;
		// Exact class match, so a constant partition never equals a plain one over the same
		// region.
		if (this.getClass() != other.getClass())
			return false;
		PartitionedDataSource test = (PartitionedDataSource) other;
		return _offset == test._offset && _length == test._length && _parent_source.equals(test._parent_source);
	}
}
