/*
 * Exposes a parsed component field, which maps ids to binary parts, both as a map of child facades
 * and as a plain collection. getComponents builds a new facade map on each call, and getChildren
 * takes that map's values and strips the null entries.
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

public class ComponentBinaryFieldFacade extends BaseCompositeBinaryFieldFacade implements ComponentFieldFacade
{
	public ComponentBinaryFieldFacade(BaseFieldFacade parent, FieldFacadeRelativeUID id,
			String displayName, ParsedComponentFieldData<?> field)
	{
		super(parent, id, displayName, field);
	}

	@Override
	public Collection<BaseBinaryFieldFacade> getChildren()
	{
		Collection<BaseBinaryFieldFacade> facades = getComponents().values();
		// Removal goes through the values view of the fresh map. If that view refuses removal, a
		// copy is filtered instead.
		Set<? extends BaseBinaryFieldFacade> nullSet = Collections.singleton(null);
		try
		{
			facades.removeAll(nullSet);
		}
		catch (UnsupportedOperationException x)
		{
			facades = new ArrayList<BaseBinaryFieldFacade>(facades);
			facades.removeAll(nullSet);
		}
		return facades;
	}
	
	/**
	 * Hook for subclasses to change a component's display name; the map key and the UID keep the
	 * raw id.
	 */
	protected String translateComponentId(String id)
	{
		return id;
	}
	
	@Override
	public Map<String, BaseBinaryFieldFacade> getComponents()
	{
		Map<String, ? extends ParsedBinaryFieldData> fieldMap = ((ParsedComponentFieldData<?>)this.getField()).getComponents();
		
		final Map<String, BaseBinaryFieldFacade> facadeMap;
		// Insertion order is kept only when the parsed map is a LinkedHashMap; otherwise order is
		// unspecified.
		if (fieldMap instanceof LinkedHashMap<?, ?>)
			facadeMap = new LinkedHashMap<String, BaseBinaryFieldFacade>(fieldMap.size());
		else
			facadeMap = new HashMap<String, BaseBinaryFieldFacade>(fieldMap.size());
		
		for (Map.Entry<String, ? extends ParsedBinaryFieldData> component : fieldMap.entrySet())
		{
			String id = component.getKey();
			// A null key is logged and dropped, since it cannot form a UID.
			if (id == null)
			{
				Debug.log.out("ComponentBinaryFieldFacade - null component key");
				continue;
			}
			ParsedBinaryFieldData field = component.getValue();
			BaseBinaryFieldFacade value = null;
			if (field != null)
			{
				value = wrapChild(new FieldFacadeRelativeUID(id), translateComponentId(id), field);
			}
			// A null part still gets its key with a null facade, so getComponents lists every
			// named component; getChildren filters these out.
			facadeMap.put(id, value);
		}

		return facadeMap;
	}
	
}
