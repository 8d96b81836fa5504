package com.dalvinia.trainer.playback.fields;

import java.util.Collection;
import java.util.Collections;

/*  package  */ abstract class BaseComponentFieldFacade
				extends BaseFieldFacade implements ComponentFieldFacade
{
	public BaseComponentFieldFacade(
			BaseFieldFacade parent,
			FieldFacadeRelativeUID local_id,
			String name)
	{
		super(parent, local_id, name);
	}

	@Override
	public CompositeFieldFacade asCompositeField()
	{ return this; }

	@Override
	public boolean respectsParserPreferences()
	{ return false; }

	@Override
	public Collection<? extends FieldFacade> getChildren()
	{
		// Relies on getComponents returning a modifiable collection, because removeAll changes it
		// in place.
		Collection result = getComponents().values();
		/*
		 * Null components are permitted so all components can be
		 * referenced by name, however these should not generally be
		 * returned as children.
		 */
		result.removeAll(Collections.singleton(null));
		return result;
	}
}
