/*
 * A field cut out of a source, giving its start offset and length there and a content comparison.
 */
package com.dalvinia.trainer.playback.fields;

public interface ParsedFieldData extends FieldData {

	int getSourceOffset();

	int getSourceLength();

	boolean isContentEqual(FieldData field);
}
