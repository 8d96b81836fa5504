package com.dalvinia.trainer.playback.datasource2;

import com.dalvinia.util.ConflictListRegion;
import com.dalvinia.util.Coordinates1D;
import com.dalvinia.util.Region;

import java.io.Serializable;
import java.util.List;

/**
 * A {@link DataSource} can perform region replacement if it may or may 
 * not share the same identical replacement set, but <i>contiguous</i> 
 * subsets of the replacement are any constant semantic meaning of the 
 * replacment.  This implies that the result may act differently (it 
 * certainly and logically won't produce exactly the same output when 
 * one draws out CAN data from this object, but rather data request (see 
 * {@link DataSourceAssembler#acceptDataRequest})), but it should 
 * logically have the same "effect".  It is best to disassociate that 
 * this type of {@link DataSource} might have a distinct 
 * correspondence to the length of bytes it produces.  Also, all {@link 
 * DataSource}s of this type must also implement {@link 
 * PartitionableDataSource}.
 */
public interface RegionReplacerDataSource<Implementation extends IDataSourceAssembler> 
   extends CompoundDataSource<Implementation>, PartitionableDataSource<Implementation>
{
   /**
    * Returns an ordered list of {@link Replacement}s that will be 
    * inserted into this {@link DataSource}. Replacements in this list do 
    * not overlap, and are ordered such that the offset pairs of have the 
    * relation to each other: <tt>"l.get(n).offset < l.get(n+1).offset"
    * </tt> 
    */
   List<Replacement> getReplacements();

   /**
    * Retrieves a list of all regions that conflict with the region 
    * between <var>offset</var> (inclusive) and <var>offset+length</var> 
    * (exclusive). There is no guaranteed order in terms of increasing 
    * offest for the returned list, but only the first and last entries 
    * are guaranteed to protrude outside the bound of the region. If the 
    * list is empty, there are no regions that conflict with the range 
    * generated with the arguments.  
    * @param offset offset of the base region to insert 
    * @param length length of the base region to insert 
    */
   ConflictListRegion<Replacement> getConflicts(int offset, int length);

   /**
    * Point of replacement declaration 
    */
   class Replacement implements Comparable<Replacement>, Region, Serializable
   {
      final DataSource _source;
      final int _offset;
      final int _length;
      private static final long serialVersionUID = -8763150869378861966L;

      /**
       * Creates a new Replacement record
       * @param source {@link DataSource} containing the new data
       * @param offset zero-indexed starting offset relative to the DataSource being 
       * affected. (non-negative)
       * @param length total number of bytes to be written (non-negative)
       * @exception NullPointerException if <var>source</var> is null
       * @exception IllegalArgumentException if at least one parameter of <var>offset</var>
       * and <var>length</var> is invalid (negative values included)
       */
      Replacement(DataSource source, int offset, int length)
      {
         if (source == null)
            throw new NullPointerException("source");
         _source = source;
         _offset = offset;
         _length = length;
         // Both values are checked with one test: OR-ing two ints is negative exactly when either
         // one has its sign bit set.
         if ((offset | length) < 0)
            throw new IllegalArgumentException(getOffsetLengthMessage()); 
      }
   
      String getOffsetLengthMessage()
      {
         return "offset=" + _offset + ", length=" + _length;
      }

      boolean containsIndex(int index)
      {
         return Coordinates1D.doesRangeContainPoint(_offset, _length, index);
      }

      public int getOffset()
      {
         return _offset;
      }

      public int getLength()
      {
         return _length;
      }

      public int getEnd()
      {
         return _offset + _length;
      }

      /**
       * Returns the {@link DataSource} referenced by this 
       * {@link Replacement}.
       */
      public DataSource getDataSource()
      {
         return _source;
      }

      /**
       * Creates a native immutable and structural copy of this {@link 
       * Replacement} instance, but with the {@link DataSource} replaced.
       * @param source new {@link DataSource} to use in the result 
       * @exception NullPointerException if <var>source</var> is null
       */
      public Replacement changeSource(DataSource source)
      {
         // Equal sources return this very instance. A null source throws NullPointerException from
         // the constructor, not here.
         if (_source.equals(source))
            return this;
         return new Replacement(source, _offset, _length);
      }

      /** 
       * Compares the relative offset between two {@link Replacement}s 
       */
      public int compareTo(Replacement other)
      {
         // Orders by offset only. Two replacements at the same offset compare as 0 even when their
         // lengths differ. Subtraction is fine for non-negative offsets.
         return _offset-other._offset;
      }
   
      public int hashCode()
      {
         // The offset is moved to the high bits so that, for small values, offset and length
         // occupy separate bits.
         return (Integer.rotateLeft(_offset, 16) | _length) ^ _source.hashCode();
      }
   
      public boolean equals(Object other)
      {
         if (other == this)
            return true;
         if (!(other instanceof Replacement))
            return false;
         Replacement test = (Replacement) other;
         // Sources are compared by identity here, while changeSource() uses equals(). Equal but
         // distinct sources therefore count as different replacements.
         return _offset == test._offset && _length == test._length && _source == test._source;
      }
   
      public String toString()
      {
         return _source + " @ " + getOffsetLengthMessage();
      }
   }
}
