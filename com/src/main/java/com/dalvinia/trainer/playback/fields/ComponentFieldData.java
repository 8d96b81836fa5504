/*
 * Field data whose children are named components, reachable as a map keyed by name.
 */
package com.dalvinia.trainer.playback.fields;

import java.util.Collection;
import java.util.Map;

public interface ComponentFieldData<F extends FieldData> extends CompositeFieldData<F>
{
	Map<String, F> getComponents();
	
	@Override
	Collection<F> getChildren();
}
