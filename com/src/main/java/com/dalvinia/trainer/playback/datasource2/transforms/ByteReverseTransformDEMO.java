/*
 * Reverses the order of bytes across one buffer or several buffers taken as one stream. Each byte
 * is written by absolute index, counting down from the end of a newly allocated buffer. Reversing
 * twice restores the input, so the transform is its own inverse.
 */
package com.dalvinia.trainer.playback.datasource2.transforms;

import com.aldelix.util.ByteBufferUtils;
import com.dalvinia.trainer.playback.datasource2.Transform;

import java.nio.ByteBuffer;
import java.util.ConcurrentModificationException;

public class ByteReverseTransformDEMO implements InvertableTransform {
   /**
    * @see com.dalvinia.trainer.playback.datasource2.Transform#transform(java.nio.ByteBuffer[])
    */
   @Override
   public ByteBuffer transform(final ByteBuffer[] inputs) {
      // i starts at the total remaining size and is decremented before each write. For inputs "ab"
      // and "c", 'a' goes to index 2, 'b' to 1 and 'c' to 0, giving "cba".
      int i = ByteBufferUtils.measureRemainingSize(inputs);
      final ByteBuffer dest = ByteBuffer.allocate(i);
      for (final ByteBuffer input : inputs)
         while (input.hasRemaining())
            dest.put(--i, input.get());
      // i ends above 0 only if fewer bytes were read than measured, meaning a buffer changed
      // between measuring and reading. That case throws.
      if (i != 0)
         throw new ConcurrentModificationException();

      // Absolute puts leave the position at 0 and the limit at the capacity, so dest is ready to
      // read without flip.
      return dest;
   }

   /**
    * @see com.dalvinia.trainer.playback.datasource2.Transform#transform(java.nio.ByteBuffer)
    */
   @Override
   public ByteBuffer transform(final ByteBuffer input) {
      int i = input.remaining();
      // With zero or one byte, reversing changes nothing, so the input buffer itself is returned,
      // not a copy.
      if (i <= 1)
         return input;

      final ByteBuffer rv = ByteBuffer.allocate(i);

      do {
         rv.put(--i, input.get());
      } while (i > 0);

      return rv;
   }

   /**
    * @see com.dalvinia.trainer.playback.datasource2.Transform#getName()
    */
   @Override
   public String getName() {
      return "Byte Reverse";
   }

   /**
    * @see com.dalvinia.trainer.playback.datasource2.transforms.InvertableTransform#invert()
    */
   @Override
   public Transform invert() {
      // Reversing twice restores the original order, so this transform is its own inverse.
      return this;
   }
}
