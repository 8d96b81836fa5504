/*
 * Replaces the input with its size in bytes, written as decimal digits, instead of passing the
 * bytes through. The size is the count of remaining bytes, summed across all buffers when an array
 * is given. The class keeps one shared INSTANCE, and readResolve makes deserialization return that
 * same object.
 */
package com.dalvinia.trainer.playback.datasource2.transforms;

import com.aldelix.util.ByteBufferUtils;
import com.aldelix.util.TextFactory;
import com.dalvinia.trainer.playback.datasource2.Transform;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * Counts the bytes in the input, and returns a String representation of the size, not the bytes themselves.
 *
 */
public final class ByteLengthTransform implements Transform,
      ArbitraryDataTransform, Serializable {
   /**
    * @see com.dalvinia.trainer.playback.datasource2.transforms.ArbitraryDataTransform#transform(java.nio.ByteBuffer[])
    */
   @Override
   public ByteBuffer transform(final ByteBuffer[] inputs) {
      // Only the remaining counts are used. Buffers with 3 and 4 bytes remaining produce the text
      // "7", and an empty array produces "0".
      return getLength(ByteBufferUtils.measureRemainingSize(inputs));
   }

   /**
    * @see com.dalvinia.trainer.playback.datasource2.transforms.ArbitraryDataTransform#transform(java.nio.ByteBuffer)
    */
   @Override
   public ByteBuffer transform(final ByteBuffer input) {
      // remaining() does not move the position, so the input can still be read afterwards.
      return getLength(input.remaining());
   }

   /**
    * Encodes the length as decimal text.
    */
   private static ByteBuffer getLength(final int length) {
      // The digits are encoded with the platform default charset, for example length 12 becomes
      // the two bytes for "1" and "2".
      return ByteBuffer.wrap(Integer.toString(length).getBytes());
   }

   @Override
   public String toString() {
      return TextFactory.getText("Measure_byte_length");
   }

   /**
    * @see com.dalvinia.trainer.playback.datasource2.Transform#getName()
    */
   @Override
   public String getName() {
      return toString();
   }

   /**
    * Because equals is not overridden, instances compare by identity. Resolving every deserialized
    * copy to INSTANCE keeps them equal to the shared one.
    */
   private Object readResolve() throws ObjectStreamException {
      return INSTANCE;
   }

   public static final ByteLengthTransform INSTANCE;

   static {
      INSTANCE = new ByteLengthTransform();
   }

   private static final long serialVersionUID = -5740830998855773082L;
}
