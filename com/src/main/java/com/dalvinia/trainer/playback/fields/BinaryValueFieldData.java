/*
 * Field data holding a binary value, its length and charset name, and a way to parse a sub-range
 * as a child.
 */
package com.dalvinia.trainer.playback.fields;

import com.dalvinia.net.http.parsing.ParsingException;

import java.nio.ByteBuffer;

public interface BinaryValueFieldData extends FieldData
{
	ByteBuffer getValue();
	
	ByteBuffer getSliceOfValue();
	
	int getValueLength();

	String getCharsetName();
	
	ParsedBinaryFieldData createChild(int offset, int size) throws ParsingException;
}
