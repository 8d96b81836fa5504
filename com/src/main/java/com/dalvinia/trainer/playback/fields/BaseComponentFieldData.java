package com.dalvinia.trainer.playback.fields;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class BaseComponentFieldData<F extends FieldData>
									implements ComponentFieldData<F>
{
	/**
	 * The map is kept without copying, and null values are allowed as named placeholders.
	 */
	public BaseComponentFieldData(Map<String, F> children)
	{
		if (children == null)
			throw new NullPointerException("children");

		_children = children;
	}

	//
	// ComponentFieldData Pattern
	//

	@Override
	public boolean isType(FieldType type)
	{ return _types.contains(type); }

	/**
	 * EnumSet ignores duplicates, so adding a type twice has no effect.
	 */
	@Override
	public void addType(FieldType type)
	{ _types.add(type); }

	@Override
	public Collection<FieldType> getTypes()
	{
		return Collections.unmodifiableSet(_types);
	}

	@Override
	public Collection<F> getChildren()
	{
		// Null placeholders are filtered into a copy, so the map's live values view is never
		// modified.
		Collection<F> result = _children.values();
		if (result.contains(null))
		{
			result = new LinkedList<F>(result);
			result.removeAll(Collections.singleton(null));
		}
		return Collections.unmodifiableCollection(result);
	}

	@Override
	public Map<String,F> getComponents()
	{
		/* Our children are an unmodifiable collection, so doesn't seem
		 * necessary to copy a set of the component structure.  We
		 * aren't providing any more access than we would by exposing
		 * the map anyway.
		 */
		return Collections.unmodifiableMap(_children);
	}

	private final Set<FieldType> _types = EnumSet.noneOf(FieldType.class);
	private final Map<String,F> _children;
}
