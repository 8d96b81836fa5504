/*
 * A parsed field whose content is a string value.
 */
package com.dalvinia.trainer.playback.fields;

public interface ParsedStringFieldData extends StringValueFieldData, ParsedFieldData {

}
