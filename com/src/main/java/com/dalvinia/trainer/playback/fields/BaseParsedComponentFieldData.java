/*
 * Holds a parsed field split into named child components, some of which may be null, plus an
 * optional whole-field sanitizing encoding. Each non-null child's range is validated against the
 * field's bytes at construction.
 */
package com.dalvinia.trainer.playback.fields;

import com.dalvinia.trainer.playback.datasource2.transforms.SanitizingTransform;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class BaseParsedComponentFieldData<F extends ParsedBinaryFieldData>
	extends BaseParsedFieldData
	implements ParsedComponentFieldData<F>
{
	public BaseParsedComponentFieldData(final ByteBuffer raw_value, final int offset, final Map<String, F> components, final SanitizingTransform encoding)
	{
		super(raw_value, offset);
		// The unmodifiable map is a view, so later changes the caller makes to its map still show
		// through.
		_components = Collections.unmodifiableMap(components);
		_whole_field_encoder = encoding;
		// validateChildren reads getChildren, so it must run after _components is assigned. Null
		// components are skipped.
		validateChildren(this);
	}

	@Override
	public Collection<F> getChildren()
	{
		Collection<F> children = _components.values();
		// With no nulls, the live values view is returned; otherwise a copy is returned with every
		// null removed.
		if (children.contains(null))
		{
			children = new ArrayList<F>(children);
			children.removeAll(Collections.singleton((F)null));
		}
		return children;
	}

	@Override
	public Map<String, F> getComponents()
	{
		return _components;
	}

	@Override
	public boolean isContentEqual(FieldData data)
	{
		if (!super.isContentEqual(data))
			return false;

		BaseParsedComponentFieldData strongman_data = (BaseParsedComponentFieldData)data;
		// Sharing the same map object makes the components trivially equal.
		if (_components == strongman_data._components)
			return true;
		if (!_components.keySet().equals(strongman_data._components.keySet()))
			return false;

		for (Map.Entry<String, F> component_entry : _components.entrySet())
		{
			ParsedBinaryFieldData candidate_component = (ParsedBinaryFieldData)strongman_data._components.get(component_entry.getKey());
			ParsedBinaryFieldData component = component_entry.getValue();
			// Fails when exactly one side is null. When both are null, the check below is skipped
			// because the two references are equal.
			if ((candidate_component == null) ^ (component == null))
				return false;

			if (component != candidate_component && !component.isContentEqual(candidate_component))
				return false;
		}

		return true;
	}

	@Override
	public SanitizingTransform getWholeFieldEncoding()
	{
		return _whole_field_encoder;
	}

	private final Map<String, F> _components;
	private final SanitizingTransform _whole_field_encoder;
}
