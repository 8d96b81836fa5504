package com.dalvinia.trainer.playback.fields;

import java.util.List;

/**
 * Interface represents a collection of one or more fields of a homogeneous type
 * delimited by some string.  The idea of a list field is that it warrants
 * special processing, such as replacement, insertion, removal by the user.
 */
public interface ListFieldData<F extends FieldData> extends CompositeFieldData<F> {
	/**
	 * Provides access to the child fields that together make up this list
	 * object.
	 */
	public List<F> getChildren();

	/**
	 * The delimiter that will separate the fields in this list.
	 */
	public String getListDelimiter();	
}
