/*
 * Exposes a component field whose parts are string field data, both as a map of child facades and
 * as a plain collection. getComponents builds a new facade map on each call, and getChildren takes
 * its values and strips the nulls.
 */
package com.dalvinia.trainer.playback.fields;

import com.aldelix.util.Debug;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ComponentStringFieldFacade extends CompositeStringFieldFacade implements ComponentFieldFacade
{

	public ComponentStringFieldFacade(BaseFieldFacade parent, FieldFacadeRelativeUID id,
			String displayName, ComponentStringFieldData<?> field)
	{
		super(parent, id, displayName, field);
	}

	@Override
	public Collection<StringFieldFacade> getChildren()
	{
		Collection<StringFieldFacade> facades = getComponents().values();
		// Nulls are removed from the values view of the fresh map. If that view does not support
		// removal, a copied list is filtered instead.
		Set<? extends StringFieldFacade> nullSet = Collections.singleton(null);
		try
		{
			facades.removeAll(nullSet);
		}
		catch (UnsupportedOperationException x)
		{
			facades = new ArrayList<StringFieldFacade>(facades);
			facades.removeAll(nullSet);
		}
		return facades;
	}
	
	/**
	 * Returns a facade for each of this field's components.
	 * This type of component field assumes the component values
	 * are always string field data.
	 */
	@Override
	public Map<String, StringFieldFacade> getComponents()
	{
		Map<String, ? extends StringValueFieldData> fieldMap = ((ComponentFieldData<? extends StringValueFieldData>)this.getField()).getComponents();
		
		final Map<String, StringFieldFacade> facadeMap;
		// The facade map copies insertion order only when the source map is a LinkedHashMap.
		if (fieldMap instanceof LinkedHashMap<?, ?>)
			facadeMap = new LinkedHashMap<String, StringFieldFacade>(fieldMap.size());
		else
			facadeMap = new HashMap<String, StringFieldFacade>(fieldMap.size());
		
		for (Map.Entry<String, ? extends StringValueFieldData> component : fieldMap.entrySet())
		{
			String id = component.getKey();
			// A null key is logged and skipped, so it never reaches the facade map.
			if (id == null)
			{
				Debug.log.out("ComponentBinaryFieldFacade - null component key");
				continue;
			}
			StringValueFieldData field = component.getValue();
			StringFieldFacade value = null;
			if (field != null)
			{
				// The raw id serves as both the UID and the display name; no translation hook
				// exists here.
				value = wrapChild(new FieldFacadeRelativeUID(id), id, field);
			}
			// A null field still gets its key with a null facade; getChildren drops those nulls.
			facadeMap.put(id, value);
		}

		return facadeMap;
	}
	
}
