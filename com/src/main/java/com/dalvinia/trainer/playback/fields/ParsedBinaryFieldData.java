/*
 * A parsed field that holds binary content and exposes that content as a byte buffer.
 */
package com.dalvinia.trainer.playback.fields;

import java.nio.ByteBuffer;

public interface ParsedBinaryFieldData extends BinaryValueFieldData, ParsedFieldData {
	
	public ByteBuffer getSliceOfValue();
}
