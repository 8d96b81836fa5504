/*
 * Represents a parsed name/value pair whose bytes contain a required name field and an optional
 * value field, and tags itself with the NameValuePair type. The constructor checks each child's
 * source range against the pair's own bytes. Content equality checks the pair bytes first, then
 * the name, then the value.
 */
package com.dalvinia.trainer.playback.fields;

import com.dalvinia.trainer.playback.datasource2.transforms.SanitizingTransform;
import com.dalvinia.util.Coordinates1D;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class BaseNameValueFieldData<F extends ParsedBinaryFieldData>
	extends BaseParsedFieldData
	implements BinaryNameValueFieldData<F>
{
	protected BaseNameValueFieldData(final ByteBuffer value, final int source_offset, final F name, final F value_field, final SanitizingTransform whole_field_encoding)
	{
		super(value, source_offset);
		// The name is required, since it is dereferenced here. Its range is checked against [0,
		// value.remaining()) of this field's bytes.
		Coordinates1D.validateRangeContainsRange(0, value.remaining(), name.getSourceOffset(), name.getSourceLength());
		_name = name;
		if (value_field != null)
			Coordinates1D.validateRangeContainsRange(0, value.remaining(), value_field.getSourceOffset(), value_field.getSourceLength());
		_value = value_field;
		this.addType(FieldType.NameValuePair);
		_whole_field_encoding = whole_field_encoding;
	}

	@Override
	public F getNameField()
	{
		return _name;
	}

	@Override
	public F getValueField()
	{
		return _value;
	}

	@Override
	public Collection<F> getChildren()
	{
		// A missing value field shows up as a null element in the returned list.
		return Arrays.asList(_name, _value);
	}

	@Override
	public Map<String, F> getComponents()
	{
		// The "Value" key is present even when the value field is null.
		final Map<String, F> components = new HashMap<String, F>(3);
		components.put("Name", _name);
		components.put("Value", _value);
		return components;
	}

	@Override
	public boolean isContentEqual(final FieldData expectation)
	{
		if (!super.isContentEqual(expectation))
			return false;

		// The cast holds because the superclass check returns true only when both objects have
		// exactly the same class.
		BaseNameValueFieldData<F> strongman_data = (BaseNameValueFieldData<F>)expectation;
		if (!_name.isContentEqual(strongman_data._name))
			return false;
		// The value field is optional
		if (_value == null || strongman_data._value == null)
			return _value == strongman_data._value;
		return _value.isContentEqual(strongman_data._value);
	}
	
	@Override
	public SanitizingTransform getWholeFieldEncoding()
	{
		return _whole_field_encoding;
	}

	@Override
	public String toString()
	{
		return _name + "=" + _value;
	}

	private final F _name;
	private final F _value;
	private final SanitizingTransform _whole_field_encoding;
}
