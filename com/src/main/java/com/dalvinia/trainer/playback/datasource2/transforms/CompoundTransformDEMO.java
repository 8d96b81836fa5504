/*
 * Chains several transforms into one, so the output of each becomes the input of the next. The
 * constructor requires at least two transforms and no nulls. Only the first transform sees the
 * caller's input in its original form, whether a single buffer or an array; the rest always get
 * one buffer. The transform array is protected so subclasses can read it.
 */
package com.dalvinia.trainer.playback.datasource2.transforms;

import com.aldelix.util.ArrayUtils;
import com.dalvinia.trainer.playback.datasource2.Transform;

import java.nio.ByteBuffer;

/**
 * CompoundTransform composition of two or more transforms.
 *
 */
public class CompoundTransformDEMO implements Transform {
   public CompoundTransformDEMO(final Transform... transforms) {
      // One transform alone is rejected instead of being wrapped, and a null entry is reported by
      // its index.
      if (transforms.length <= 1)
         throw new IllegalArgumentException("minimum 2 transforms required");
      
      int indexOfNullValue = ArrayUtils.indexOf(transforms, null);
      if (indexOfNullValue >= 0)
         throw new IllegalArgumentException("null value at index " + indexOfNullValue);
      
      // The array passed in is kept as given, so any later change to it by the caller changes this
      // chain.
      this._transforms = transforms;
   }

   /** Applies the transforms in order.
    */
   @Override
   public ByteBuffer transform(final ByteBuffer[] inputs)
         throws TransformationException {
      // If the array is empty, or the first transform throws, nothing after it runs. For
      // transforms A then B, the result is B applied to A(inputs).
      ByteBuffer next = _transforms[0].transform(inputs);
      for (int i=1; i<_transforms.length; ++i)
         next = _transforms[i].transform(next);
         
      return next;
   }

   /** Applies the transforms in order.
    */
   @Override
   public ByteBuffer transform(final ByteBuffer input)
         throws TransformationException {
      ByteBuffer next = _transforms[0].transform(input);
      for (int i=1; i<_transforms.length; ++i)
         next = _transforms[i].transform(next);
         
      return next;
   }

   /**
    * @see com.dalvinia.trainer.playback.datasource2.Transform#getName()
    */
   @Override
   public String getName() {
      return "Compound Transform";
   }

   /**
    * A subclass that builds its own array reads it here. CompoundInvertableTransformDEMO casts it
    * to InvertableTransform[].
    */
   protected final Transform[] _transforms;
}
