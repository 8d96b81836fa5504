/*
 * A list field that is also a composite of parsed binary elements.
 */
package com.dalvinia.trainer.playback.fields;

public interface BinaryListFieldData<F extends ParsedBinaryFieldData>
	extends ListFieldData<F>, ParsedCompositeFieldData<F>
{
}
