/*
 * A facade that exposes its nested child facades as a collection.
 */
package com.dalvinia.trainer.playback.fields;

import java.util.Collection;

public interface CompositeFieldFacade extends FieldFacade
{
	@Override
	Collection<? extends FieldFacade> getChildren();
}
