package com.dalvinia.trainer.playback.datasource2.transforms;

import com.dalvinia.trainer.playback.datasource2.Transform;

/**
 * This is the interface for a Transform that will output a ByteBuffer that can be wrapped or converted into a String using the character encoding defined in this interface.
 */
public interface CharsetAwareTransform extends Transform {

   /**
    * If the Transform output can be converted to a String, then this is the character set encoding of the bytes.
    * 
    * If the contents do not have a character encoding, then this method should return {@code null}.
    */
   String getOutputCharsetEncoding();
}
