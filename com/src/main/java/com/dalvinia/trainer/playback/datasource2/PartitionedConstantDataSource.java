/*
 * A window onto a constant parent source that yields its bytes as a ByteBuffer positioned over the
 * partition. Region replacement is forwarded to the parent with the offset shifted, and the
 * matching window of the new parent becomes the result. toString decodes the window with the
 * default charset for display.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.util.TextFactory;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/**
 * Special {@link PartitionedDataSource} implementation that 
 * {@link #getSourceAt(int, int)} returns a {@link ConstantDataSource} 
 * if the content is previously selected.
 */
public class PartitionedConstantDataSource<Implementation extends IDataSourceAssembler> 
   extends PartitionedDataSource<Implementation> implements ConstantDataSource<Implementation>
{
   private static final long serialVersionUID = -5465607705087306211L;

   /**
    * Creates a new {@link PartitionedConstantDataSource}
    * @param context {@link DataSourceInitializer}
    * @param source base {@link ConstantDataSource} to receive the 
    * partition (Non-null)
    * @param partition_offset zero-indexed starting offset
    * @param partition_length number of consecutive bytes included in 
    * the partition
    */
   public PartitionedConstantDataSource(DataSourceInitializer context, ConstantDataSource<Implementation> source, 
      int partition_offset, int partition_length)
   {
      super(context, source, partition_offset, partition_length);
   }


   /**
    * The window is shifted from the parent buffer's own position: with parent position 4, _offset
    * 3 and _length 5, it becomes position 7, limit 12. The limit is set first so that the new
    * position can never exceed the old limit and throw.
    */
   public ByteBuffer getValue()
   {
      ByteBuffer mirror = ((ConstantDataSource)_parent_source).getValue();
      int offset = mirror.position() + _offset;
      mirror.limit(offset+_length);
      mirror.position(offset);
      return mirror;
   } 

   public ConstantDataSource getSourceAt(int offset, int length)
   {
      return (ConstantDataSource) super.getSourceAt(offset, length);
   }

   public PartitionableDataSource replaceRegion(int offset, int length, DataSource replacement, DataSourceReplacementContext context)
   {
      validateSubRegion(this, offset, length);
      PartitionableDataSource new_parent =
         _parent_source.replaceRegion(_offset + offset, length, replacement, context);
      // Re-partitions the replaced parent at the same _offset and _length, then records the swap
      // in the context.
      PartitionableDataSource result = (PartitionableDataSource) new_parent.getSourceAt(_offset, _length);
      context.substitueReplacement(this, result);
      return result;
   }

   public String toString()
   {
      ByteBuffer value = getValue();
      CharsetDecoder decoder = Charset.defaultCharset().newDecoder()
         .onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
      // The estimated size plus 50 chars leaves room for the label prefix and a trailing ellipsis.
      CharBuffer chars = CharBuffer.allocate(Math.round(decoder.averageCharsPerByte() * value.remaining()) + 50);
      chars.put(TextFactory.getText("Value") + " ");
      CoderResult result = decoder.decode(value, chars, true);
      // Flush only after all input was consumed; an overflow result skips it.
      if (result.isUnderflow())
         result = decoder.flush(chars);
      // Since decoding errors are replaced, a non-underflow result means the buffer filled before
      // the value ended. The cut is marked with an ellipsis, overwriting the last char if no room
      // is left.
      if (!result.isUnderflow())
      {
         if (!chars.hasRemaining())
            chars.position(chars.limit()-1);
         chars.put('\u2026');
      }
      chars.flip();
      return chars.toString();
   }
}
