package com.dalvinia.trainer.playback.datasource2.transforms;

import com.dalvinia.trainer.playback.datasource2.Transform;

/**
 * CompoundTransform composition of two or more invertable transforms.
 *
 */
public class CompoundInvertableTransformDEMO extends CompoundTransformDEMO implements InvertableTransform {

   public CompoundInvertableTransformDEMO(final InvertableTransform... invertables) {
      super(invertables);
   }

   /**
    * Inverts each transform and composes the inverses in reverse order.
    * @see com.dalvinia.trainer.playback.datasource2.transforms.InvertableTransform#invert()
    */
   @Override
   public Transform invert() {
      // This cast works because the constructor's varargs array is built as InvertableTransform[].
      final InvertableTransform[] it = (InvertableTransform[]) _transforms; 
      Transform[] inverted = new Transform[it.length];
      // Reverses the order: the inverse of [a, b, c] is [inv c, inv b, inv a].
      for (int i=inverted.length; i>0; --i)
         inverted[i-1] = it[it.length-i].invert();
      
      return new CompoundTransformDEMO(inverted);
   }

}
