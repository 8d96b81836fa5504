/*
 * Binary field data carrying an invertible encoding alongside its encoded bytes and a raw field.
 */
package com.dalvinia.trainer.playback.fields;

import com.dalvinia.trainer.playback.datasource2.transforms.InvertableTransform;

import java.nio.ByteBuffer;

public interface EncodedBinaryFieldData extends BinaryValueFieldData
{
	InvertableTransform getEncoding();
	
	ByteBuffer getEncodedValue();
	
	BinaryValueFieldData getRawEncodedField();
}
