/*
 * Joins component, name/value and binary value views into one field type.
 */
package com.dalvinia.trainer.playback.fields;

public interface BinaryNameValueFieldData<F extends ParsedBinaryFieldData>
	extends ParsedComponentFieldData<F>, NameValueFieldData<F>, BinaryValueFieldData
{
}
