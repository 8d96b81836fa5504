package com.dalvinia.trainer.playback.fields;

import java.util.Collection;

public interface FieldData
{
	/**
	 * Tests whether this data has been tagged with the given type via addType.
	 */
	boolean isType(FieldType type);
	
	void addType(FieldType new_type);
	
	/**
	 * @return A collection of {@link FieldType} descriptions of this {@link FieldData}.
	 */
	Collection<FieldType> getTypes();
}
