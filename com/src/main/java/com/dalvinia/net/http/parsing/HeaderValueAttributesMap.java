package com.dalvinia.net.http.parsing;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps a structured header value such as {@code text/html; charset="utf-8"} into its base value
 * ({@code text/html}) and its details, the {@code name=value} attributes after each ';'.
 * Detail names match without regard to case. A quoted detail value is mapped without its quotes.
 * Offsets returned are positions in the array the map was built over.
 */
public class HeaderValueAttributesMap
{
	/**
	 * Maps the value held in {@code length} bytes of {@code buffer} from {@code start}. The array
	 * is read, not copied.
	 */
	public HeaderValueAttributesMap(byte[] buffer, int start, int length)
	{
		_buffer = buffer;
		parse(start, length);
	}


	/**
	 * Maps a header value given as text.
	 */
	public HeaderValueAttributesMap(String value)
	{
		// Uses the platform default charset; a null value maps as an empty value with no details.
		this(value == null ? new byte[0] : value.getBytes(), 0, value == null ? 0 : value.getBytes().length);
	}


	/**
	 * The value before the first detail, trimmed; for example "text/html".
	 */
	public String getBaseValue()
	{
		// Decoded with the platform default charset.
		return new String(_buffer, _base_start, _base_length);
	}


	/**
	 * @return the index of the first detail with this name, or -1 when there is none
	 */
	public int findDetail(String name)
	{
		for (int i = 0; i < _details.size(); i++)
		{
			Detail detail = _details.get(i);
			if (detail.nameMatches(name))
				return i;
		}
		return -1;
	}


	/**
	 * @return a copy of the value bytes of the detail at this index, or null for an index of -1
	 */
	public byte[] getDetailValueBytes(int index)
	{
		if (index < 0)
			return null;
		Detail detail = _details.get(index);
		// A copy, so changing it leaves the mapped array unchanged; an index past the last detail
		// throws from the list.
		byte[] value = new byte[detail._value_length];
		System.arraycopy(_buffer, detail._value_start, value, 0, detail._value_length);
		return value;
	}


	/**
	 * @return the value of the named detail, or null when there is none
	 */
	public String getDetailValue(String name)
	{
		int index = findDetail(name);
		if (index < 0)
			return null;
		Detail detail = _details.get(index);
		return new String(_buffer, detail._value_start, detail._value_length);
	}


	/**
	 * @return the offset of the named detail's value in the mapped array, or -1 when there is none
	 */
	public int getDetailValueStart(String name)
	{
		int index = findDetail(name);
		if (index < 0)
			return -1;
		return _details.get(index)._value_start;
	}


	/**
	 * @return the length of the named detail's value, or -1 when there is none
	 */
	public int getDetailValueLength(String name)
	{
		int index = findDetail(name);
		if (index < 0)
			return -1;
		return _details.get(index)._value_length;
	}


	private void parse(int start, int length)
	{
		int end = start + length;
		int i = skipSpace(start, end);
		int base_start = i;
		// Quotes are not considered here, so the base value always ends at the first ';'.
		while (i < end && _buffer[i] != ';')
			i++;
		_base_start = base_start;
		_base_length = trimEnd(base_start, i) - base_start;

		while (i < end)
		{
			// _buffer[i] is a ';' here
			i = skipSpace(i + 1, end);
			int name_start = i;
			while (i < end && _buffer[i] != '=' && _buffer[i] != ';')
				i++;
			int name_end = trimEnd(name_start, i);
			// A detail without '=' gets an empty value at the end of its name.
			int value_start = i;
			int value_end = i;
			if (i < end && _buffer[i] == '=')
			{
				i = skipSpace(i + 1, end);
				if (i < end && _buffer[i] == '"')
				{
					// A quoted value runs to the closing quote; a backslash escapes the next byte.
					value_start = ++i;
					while (i < end && _buffer[i] != '"')
					{
						if (_buffer[i] == '\\' && i + 1 < end)
							i++;
						i++;
					}
					value_end = i;
					// Any bytes between the closing quote and the next ';' are dropped.
					while (i < end && _buffer[i] != ';')
						i++;
				}
				else
				{
					value_start = i;
					while (i < end && _buffer[i] != ';')
						i++;
					value_end = trimEnd(value_start, i);
				}
			}
			// Empty names are dropped, e.g. the gap in "a;;b" or a trailing ';'.
			if (name_end > name_start)
				_details.add(new Detail(name_start, name_end - name_start, value_start, value_end - value_start));
		}
	}


	private int skipSpace(int i, int end)
	{
		while (i < end && isSpace(_buffer[i]))
			i++;
		return i;
	}


	private int trimEnd(int start, int end)
	{
		while (end > start && isSpace(_buffer[end - 1]))
			end--;
		return end;
	}


	private static boolean isSpace(byte b)
	{
		return b == ' ' || b == '\t' || b == '\r' || b == '\n';
	}


	private final class Detail
	{
		Detail(int name_start, int name_length, int value_start, int value_length)
		{
			_name_start = name_start;
			_name_length = name_length;
			_value_start = value_start;
			_value_length = value_length;
		}

		boolean nameMatches(String name)
		{
			if (name.length() != _name_length)
				return false;
			for (int i = 0; i < _name_length; i++)
			{
				// Each name byte is read as an unsigned value, 0 to 255, before the case-folded
				// compare.
				if (Character.toLowerCase((char) (_buffer[_name_start + i] & 0xff)) != Character.toLowerCase(name.charAt(i)))
					return false;
			}
			return true;
		}

		final int _name_start;
		final int _name_length;
		final int _value_start;
		final int _value_length;
	}


	private final byte[] _buffer;
	private int _base_start;
	private int _base_length;
	private final List<Detail> _details = new ArrayList<Detail>(4);
}
