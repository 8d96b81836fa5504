package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ByteBufferUtils;

import java.nio.ByteBuffer;

/**
 * Instances of this class has no reference to previous elements in the 
 * {@link DataSource} stack that caused the contents to be 
 * generated.  This class is better used in cases when the element with 
 * the source data is no longer needed but the relevant data from the 
 * source is.  Try not to pass instances of this class as composites of 
 * other {@link DataSource} elements.
 */
public class IndependantConstantRegion extends AbstractConstantDataSource
{
   private final AbstractConstantDataSource _base_source;
   private final int _offset;
   private final int _length;
   private static final long serialVersionUID = -5809327984489714373L;

   /**
    * Constructor used to create a specific instance of this source
    * @param context {@link DataSourceInitializer} for passing features 
    * of {@link DataSource}s that need to be retained and are not 
    * supplied by the complete constructor
    * @param source {@link AbstractConstantDataSource} that has bytes to 
    * be included in this one
    * @param offset starting offset into <var>source</var> that will 
    * begin the content 
    * @param length total number of bytes that will be referenced 
    * @exception NullPointerException if <var>source</var> is null
    * @exception IllegalArgumentException at least one of <code>offset 
    *    </code> and <code>length </code> is negative or <code>(offset 
    *    + length)</code> is greater than <var>source</var>'s length.
    */
   IndependantConstantRegion(DataSourceInitializer context, AbstractConstantDataSource source, int offset, int length)
   {
      super(context);
      // Rejects a region that does not fit inside the source before any field is set.
      validateSubRegion(source, offset, length);
      _base_source = source;
      _offset = offset;
      _length = length;
   }

   /** 
    * {@inheritDoc}
    */
   public byte[] getDecodedValue()
   {
      return ByteBufferUtils.toByteArray(getValue());
   }

   /** 
    * {@inheritDoc}
    */
   public void writeRegion(DataSourceAssembler assembler, int offset, int length) throws OutOfDataError
   {
      // The offset is checked against this region's own length and then shifted by _offset into
      // the base source's coordinates.
      validateSubRegion(this, offset, length);
      _base_source.writeRegion(assembler, offset + _offset, length);
   }

   /** 
    * {@inheritDoc}
    */
   public int getLength()
   {
      return _length;
   }

   /** 
    * {@inheritDoc}
    */
   public ByteBuffer getValue()
   {
      // Window [position+_offset, position+_offset+_length) of the base buffer. For example, base
      // position 5, _offset 3, _length 4 gives position 8 and limit 12. Limit is set before
      // position so the position is never past the limit.
      ByteBuffer value = _base_source.getValue();
      int offset = value.position() + _offset;
      value.limit(offset + _length);
      value.position(offset);
      return value;
   }

   /**
    * Static factory method that creates an instance of this class or 
    * already returns an instance of {@link DataSource}. Returns a valid 
    * {@link DataSource} that contains the requested region of <var>source
    * </var>.  This method can be used to replace any {@link 
    * AbstractConstantDataSource} instance without serious concerns over 
    * the way the content is rendered.
    * @param context {@link DataSourceInitializer} used to mark context  
    * @param source {@link AbstractConstantDataSource} that has bytes to 
    * be included in this one
    * @param offset starting offset into <var>source</var> that will 
    * begin the content 
    * @param length total number of bytes that will be referenced 
    * @return {@link AbstractConstantDataSource} that contains the 
    *    requested data.
    * @param copy if <code>false</code> the method will return without 
    *    creating a new instance of {@link IndependantConstantRegion} if 
    *    <var>offset</var> and <var>length</var> refer to the entere 
    *    byte range. Once this instance is never referenced again, 
    *    fresh copy is recommended.
    */
   public static AbstractConstantDataSource wrapRegion(DataSourceInitializer context, 
      AbstractConstantDataSource source, int offset, int length, boolean copy)
   {
      // Returns the source itself only for the full range without a forced copy. Any sub-range, or
      // copy == true, wraps it.
      if (offset != 0 || length != source.getLength() || copy)
         return new IndependantConstantRegion(context, source, offset, length);
      return source;
   }

   /**
    * Creates a static, root segment that contains the contents of the 
    * <var>base</var> passed in and has no references upstream.
    * @param context {@link DataSourceInitializer} used to mark context  
    * @param base {@link ConstantDataSource} why content will be always 
    * be contained 
    * @param copy if <code>false</code> the method will return without 
    *    creating a new instance of {@link IndependantConstantRegion} if 
    *    it determines <var>base</var> is already copy-proof and 
    *    references no other entities in the {@link DataSource} stack.   
    *    Once this instance is never referenced again, fresh copy is 
    *    recommended.
    * @return {@link AbstractConstantDataSource} that is guaranteed to 
    * contain no fields that reference any {@link DataSource} other 
    * than possibly {@link ByteBuffer}.
    */
   public static AbstractConstantDataSource removeUpstreamReferences(DataSourceInitializer context, 
      ConstantDataSource base, boolean copy)
   {
      return removeUpstreamReferencesAndPartition(context, base, 0, base.getLength(), copy);
   }

   /**
    * Creates a static, root segment that contains the contents of the 
    * region of <var>base</var> that was designated.
    * @param context {@link DataSourceInitializer} used to mark context  
    * @param base {@link ConstantDataSource} why content will be always 
    * be contained 
    * @param offset zero-indexed starting byte in <var>base</var>
    * @param length total number of bytes to capture from 
    * @param copy if <code>false</code> the method will return without 
    *    creating a new instance of {@link IndependantConstantRegion} if 
    *    it determines <var>base</var> is already copy-proof and 
    *    references no other entities in the {@link DataSource} stack.  
    */
   public static AbstractConstantDataSource removeUpstreamReferencesAndPartition(
      DataSourceInitializer context, ConstantDataSource base, int offset, int length, boolean copy)
   {
      // Validated against the original base before partitions are unwound, so the offset refers to
      // base's own coordinates.
      validateSubRegion(base, offset, length);

      // Collapses nested partitions into one offset on the root. For example, offset 2 inside a
      // partition at 10 becomes 12 on the parent.
      while (base instanceof PartitionedConstantDataSource)
      {
         PartitionedConstantDataSource partition_image = (PartitionedConstantDataSource) base;
         base = (ConstantDataSource) partition_image.getParentSource();
         offset += partition_image.getOffset();
      }

      if (base instanceof AbstractConstantDataSource)
         return wrapRegion(context, (AbstractConstantDataSource) base, offset, length, copy); 

      // Non-abstract constants are windowed over their buffer and rewrapped, so no reference to
      // base remains.
      ByteBuffer value = base.getValue();
      offset += value.position();
      value.limit(offset + length);
      value.position(offset);

      return ByteArrayDataSource.wrapByteBuffer(context, value);
   }
}
