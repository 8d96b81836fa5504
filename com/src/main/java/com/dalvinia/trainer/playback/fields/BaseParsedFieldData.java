/*
 * Stores a binary field value with a non-negative offset into its source, and reports the value
 * length as the source length.
 */
package com.dalvinia.trainer.playback.fields;

import com.dalvinia.util.Coordinates1D;

import java.nio.ByteBuffer;

public class BaseParsedFieldData
	extends BaseBinaryValueFieldData
	implements ParsedBinaryFieldData
{
	public BaseParsedFieldData(ByteBuffer raw_value, int offset)
	{
		super(raw_value);
		// Zero is allowed; only negative offsets are rejected.
		if (offset < 0)
			throw new IllegalArgumentException("offset: " + offset);
		_offset = offset;
	}

	@Override
	public int getSourceOffset()
	{
		return _offset;
	}

	@Override
	public int getSourceLength()
	{
		return this.getValueLength();
	}

	@Override
	public boolean isContentEqual(final FieldData expectation)
	{
		// Exact class equality means a subclass instance never matches a base instance.
		if (expectation.getClass() != getClass())
			return false;
		BaseParsedFieldData strongman_expectation = (BaseParsedFieldData)expectation;
		return _cached_value.equals(strongman_expectation._cached_value);
	}

	/**
	 * Checks that each child's range, from its offset for its length, lies within [0, remaining)
	 * of the composite's value bytes.
	 */
	protected static void validateChildren(final ParsedCompositeFieldData<? extends ParsedBinaryFieldData> composite_field)
	{
		ByteBuffer source = composite_field.getValue();
		for (ParsedBinaryFieldData child : composite_field.getChildren())
			Coordinates1D.validateRangeContainsRange(0, source.remaining(), child.getSourceOffset(), child.getSourceLength());
	}

	private final int _offset;
}
