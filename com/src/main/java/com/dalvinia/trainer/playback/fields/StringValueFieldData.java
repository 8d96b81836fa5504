package com.dalvinia.trainer.playback.fields;

/**
 * A field of character data.
 */

public interface StringValueFieldData
    extends FieldData
{
    /**
     * Character content of the field; string offsets used by the facades count chars of this
     * value.
     */
    String getValue();
}
