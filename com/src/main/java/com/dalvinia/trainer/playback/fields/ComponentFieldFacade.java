/*
 * A composite facade whose children are also keyed by name.
 */
package com.dalvinia.trainer.playback.fields;

import java.util.Map;

public interface ComponentFieldFacade extends CompositeFieldFacade
{
	Map<String, ? extends FieldFacade> getComponents();
}
