/*
 * A parsed composite whose children are binary fields and which is also a component field.
 */
package com.dalvinia.trainer.playback.fields;

public interface ParsedComponentFieldData<F extends ParsedBinaryFieldData> 
extends ParsedCompositeFieldData<F>, ComponentFieldData<F> {

}
