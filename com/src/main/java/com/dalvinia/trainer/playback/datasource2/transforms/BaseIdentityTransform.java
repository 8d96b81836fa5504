/*
 * An identity transform: it passes its input through unchanged, whether given one buffer, an array
 * of buffers, or read one byte at a time. It has no state. All instances of one exact class are
 * equal, and subclasses stay distinct from the base class. The package shares BASE_INSTANCE.
 */
package com.dalvinia.trainer.playback.datasource2.transforms;

import com.aldelix.util.ByteBufferUtils;
import com.aldelix.util.TextFactory;
import com.dalvinia.trainer.playback.datasource2.Transform;

import java.io.Serializable;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Simple Identity
 */
public class BaseIdentityTransform implements Transform,
      ReadStreamableTransform, ArbitraryDataTransform,  Serializable {

   /**
    * The constructor is protected, so code outside the package gets an instance by subclassing,
    * while the package uses BASE_INSTANCE.
    */
   protected BaseIdentityTransform() {
   }
   
   /**
    * @see com.dalvinia.trainer.playback.datasource2.transforms.ArbitraryDataTransform#transform(java.nio.ByteBuffer[])
    */
   @Override
   public ByteBuffer transform(final ByteBuffer[] inputs) {
      // Several inputs are merged into one buffer through ByteBufferUtils, so the output holds the
      // bytes of every input in array order.
      return ByteBufferUtils.toByteBuffer(inputs);
   }

   /**
    * @see com.dalvinia.trainer.playback.datasource2.transforms.ArbitraryDataTransform#transform(java.nio.ByteBuffer)
    */
   @Override
   public ByteBuffer transform(final ByteBuffer input) {
      // The same buffer object is returned, so the caller and the result share position and limit.
      return input;
   }

   /**
    * @see com.dalvinia.trainer.playback.datasource2.Transform#getName()
    */
   @Override
   public String getName() {
      return TextFactory.getText("IdentityTransform.name"); 
   }

   /**
    * @see com.dalvinia.trainer.playback.datasource2.transforms.ReadStreamableTransform#readOneByte(java.nio.ByteBuffer)
    */
   @Override
   public byte readOneByte(final ByteBuffer input) throws BufferUnderflowException {
      // This reads the byte at the current position and advances it by one. An empty buffer throws
      // BufferUnderflowException.
      return input.get();
   }

   /**
    * @see java.lang.Object#equals(java.lang.Object)
    */
   @Override
   public boolean equals(final Object o) {
      if (o == null)
         return false;
      
      // The exact class must match, so a subclass instance is never equal to a base instance, even
      // though neither holds any state.
      if (getClass() != o.getClass())
         return false;
      
      return true;
   }
   
   /**
    * @see java.lang.Object#hashCode()
    */
   @Override
   public int hashCode() {
      return getClass().hashCode() + 5;
   }

   static final BaseIdentityTransform BASE_INSTANCE = new BaseIdentityTransform();
   
   private static final long serialVersionUID = 1L;

   
}
