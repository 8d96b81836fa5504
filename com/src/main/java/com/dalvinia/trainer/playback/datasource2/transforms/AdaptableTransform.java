package com.dalvinia.trainer.playback.datasource2.transforms;

import java.nio.ByteBuffer;

/**
 * Part of the optional fast-lane to hint the transform at what kind of output it will generate and improve the general case for hashcode, etc.
 */
public interface AdaptableTransform extends InvertableTransform {
   /**
    * Returns a transform suited to outputs like possibleOutput. It may throw if that output cannot
    * be adapted to.
    */
   InvertableTransform adaptToOutput(ByteBuffer possibleOutput)
         throws TransformationException;
}
