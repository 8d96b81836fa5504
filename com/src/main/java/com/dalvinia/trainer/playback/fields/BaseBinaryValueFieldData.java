/*
 * Stores a binary field value as a ByteBuffer, plus an ordered list of field types and an optional
 * charset name. Readers get read-only or sliced views that share the stored bytes but have their
 * own position and limit, so moving them leaves the stored buffer where it was. createChild checks
 * a sub-range and cuts it into parsed child data that records its offset.
 */
package com.dalvinia.trainer.playback.fields;

import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.util.Coordinates1D;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * This class is an implementation for trivial field data that only has a
 * binary value.
 */
public class BaseBinaryValueFieldData implements BinaryValueFieldData
{
	public BaseBinaryValueFieldData(ByteBuffer value)
	{
		if (value == null)
			throw new NullPointerException("value");

		_cached_value = value;
	}

	public BaseBinaryValueFieldData(byte[] bytes, int length)
	{ this(bytes, 0, length); }

	public BaseBinaryValueFieldData(byte[] bytes, int offset, int length)
	{ this(ByteBuffer.wrap(bytes, offset, length)); }

	//
	// BinaryValueFieldData Interface
	//

	@Override
	public ByteBuffer getValue()
	{ return _cached_value.asReadOnlyBuffer(); }

	@Override
	public ByteBuffer getSliceOfValue()
	{ return _cached_value.slice(); }

	public int getValueLength()
	{ return _cached_value.remaining(); }

	public String getCharsetName()
	{ return _charset_name; }

	public void setCharsetName(String charset_name)
	{ _charset_name = charset_name; }

	public ParsedBinaryFieldData createChild(int offset, int length)
		throws ParsingException
	{
		// The slice starts at the stored position, so offsets count from the value's first
		// remaining byte.
		ByteBuffer base = getSliceOfValue();
		Coordinates1D.validateRangeContainsRange(
								0, base.remaining(),
								offset, length);
		// The range check has already passed, so the limit cannot fall below the position. For
		// example, with a 10-byte value, createChild(2, 3) holds bytes 2 to 4 and records offset
		// 2.
		base.position(offset);
		base.limit(offset+length);

		return new BaseParsedFieldData(base, offset);
	}

	@Override
	public boolean isType(FieldType type)
	{
		return _types.contains(type);
	}

	@Override
	public void addType(FieldType type)
	{
		// A type that is already present is not added again, so the list keeps the order of first
		// insertion.
		if (!_types.contains(type))
			_types.add(type);
	}

	@Override
	public Collection<FieldType> getTypes()
	{
		return Collections.unmodifiableCollection(_types);
	}

	///////////////////////////////////////////////////////////////////////////
	//
	// Members
	//
	///////////////////////////////////////////////////////////////////////////

	protected final ByteBuffer _cached_value;
	private final Collection<FieldType> _types = new ArrayList<>();
	private String _charset_name;
}
