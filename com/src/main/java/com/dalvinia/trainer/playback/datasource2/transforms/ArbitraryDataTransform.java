package com.dalvinia.trainer.playback.datasource2.transforms;

import com.dalvinia.trainer.playback.datasource2.Transform;

import java.nio.ByteBuffer;

/**
 * ArbitraryTransform's do not know what they are looking at.
 * ReadStreamableTransform's receive streaming bytes one at a time, and are incapable of doing reordering, lookaheads, etc. 
 */
public interface ArbitraryDataTransform extends Transform {

   /**
    * Both overloads declare no checked exceptions, so implementations cannot throw
    * TransformationException.
    */
   @Override
   ByteBuffer transform(ByteBuffer[] inputs);

   @Override
   ByteBuffer transform(ByteBuffer input);
}
