/*
 * Holds a required non-null string value together with a list of field types that never contains
 * duplicates.
 */
package com.dalvinia.trainer.playback.fields;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class BaseStringValueFieldData
	implements StringValueFieldData
{
	public BaseStringValueFieldData(final String value)
	{
		if (value == null)
			throw new NullPointerException("value");
		_value = value;
	}

	@Override
	public boolean isType(final FieldType type)
	{
		return _types.contains(type);
	}

	@Override
	public void addType(FieldType type)
	{
		// Adding a type that is already present does nothing, so the list keeps first-insertion
		// order without duplicates.
		if (!_types.contains(type))
			_types.add(type);
	}

	@Override
	public Collection<FieldType> getTypes()
	{
		// Callers get a read-only view; types change only through addType.
		return Collections.unmodifiableCollection(_types);
	}

	@Override
	public String getValue()
	{
		return _value;
	}

	protected final String _value;

	private final Collection<FieldType> _types = new ArrayList<FieldType>();
}
