/*
 * Pairs a string value with its offset in the source; its source length is the string's length.
 */
package com.dalvinia.trainer.playback.fields;

public class BaseParsedStringFieldData
	extends BaseStringValueFieldData
	implements ParsedStringFieldData
{
	public BaseParsedStringFieldData(String value, int source_offset)
	{
		super(value);
		_offset = source_offset;
	}

	@Override
	public int getSourceOffset()
	{
		return _offset;
	}

	@Override
	public int getSourceLength()
	{
		// Counted in Java chars (UTF-16 units), not bytes.
		return _value.length();
	}

	@Override
	public boolean isContentEqual(final FieldData expectation)
	{
		// Only the exact same class compares equal.
		if (expectation.getClass() != getClass())
			return false;
		BaseParsedStringFieldData strongman_expectation =
				(BaseParsedStringFieldData)expectation;
		return _value.equals(strongman_expectation._value);
	}

	private final int _offset;
}
