/*
 * Field data made of child fields of one element type.
 */
package com.dalvinia.trainer.playback.fields;

import java.util.Collection;

public interface CompositeFieldData<F extends FieldData>
	extends FieldData
{
	Collection<F> getChildren();
}
