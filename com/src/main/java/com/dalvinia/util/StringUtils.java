package com.dalvinia.util;

import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * String helpers: shortening, trimming, joining, HTML escaping, and a list encoding that stores an
 * array of strings in one string.
 */
public final class StringUtils
{
	private StringUtils()
	{
	}
	
	public static final String[] EMPTY_STRING_ARRAY = new String[0];
	
	/** The characters trimChars treats as white space. */
	public static final char[] WHITESPACE = { ' ', '\t', '\r', '\n', '\f' };
	
	private static final char ARRAY_SEPARATOR = ',';
	private static final char ARRAY_ESCAPE = '\\';
	
	/**
	 * The text cut to at most max_length characters; a cut text ends with an ellipsis, e.g.
	 * limit("abcdef", 4) is "abc\u2026".
	 */
	public static String limit(String text, int max_length)
	{
		if (text == null || text.length() <= max_length)
			return text;
		// When max_length is zero or negative there is no room even for the ellipsis. A null text
		// is returned as null whatever max_length is.
		if (max_length <= 0)
			return "";
		// This keeps max_length - 1 characters and adds the ellipsis, for max_length characters in
		// all. limit("abc", 1) is just the ellipsis.
		return text.substring(0, max_length - 1) + '\u2026';
	}
	
	/**
	 * True when both hold the same characters; two nulls are equal.
	 */
	public static boolean sequenceEquals(CharSequence a, CharSequence b)
	{
		if (a == b)
			return true;
		if (a == null || b == null || a.length() != b.length())
			return false;
		for (int i = 0; i < a.length(); i++)
		{
			if (a.charAt(i) != b.charAt(i))
				return false;
		}
		return true;
	}
	
	public static boolean startsWithIgnoreCase(String text, String prefix)
	{
		// Null text or prefix throws NullPointerException. A prefix longer than the text gives
		// false.
		return text.regionMatches(true, 0, prefix, 0, prefix.length());
	}
	
	/**
	 * The text up to its first line break; null for null.
	 */
	public static String getFirstLine(String text)
	{
		if (text == null)
			return null;
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			// For "\r\n" the cut is made at the '\r'.
			if (c == '\r' || c == '\n')
				return text.substring(0, i);
		}
		return text;
	}
	
	/**
	 * The absolute index of the first occurrence of c between the buffer's position and limit, or
	 * -1.
	 */
	public static int positionOf(CharBuffer buffer, char c)
	{
		for (int i = buffer.position(); i < buffer.limit(); i++)
		{
			// The absolute get leaves the buffer's position unchanged.
			if (buffer.get(i) == c)
				return i;
		}
		return -1;
	}
	
	/**
	 * The text with the given characters removed from both ends.
	 */
	public static String trimChars(String text, char[] chars)
	{
		int start = 0;
		int end = text.length();
		
		while (start < end && contains(chars, text.charAt(start)))
			start++;
		// The end > start test stops an all-trimmed text at "" without scanning it twice.
		while (end > start && contains(chars, text.charAt(end - 1)))
			end--;
		return text.substring(start, end);
	}
	
	private static boolean contains(char[] chars, char c)
	{
		for (char candidate : chars)
		{
			if (candidate == c)
				return true;
		}
		return false;
	}
	
	/**
	 * The text up to the last occurrence of end, e.g. trimToEnd("a.wptx", ".wptx") is "a"; the whole
	 * text when end does not occur.
	 */
	public static String trimToEnd(String text, String end)
	{
		int index = text.lastIndexOf(end);
		// The match can be anywhere, not only at the end: trimToEnd("a.wptx.bak", ".wptx") is "a".
		return index < 0 ? text : text.substring(0, index);
	}
	
	/**
	 * The text with the characters that are special in HTML (&amp; &lt; &gt; &quot; ') replaced
	 * by entities.
	 */
	public static String escapeForHTML(String text)
	{
		if (text == null)
			return null;
		
		// The extra 16 leave room for a few entities before the builder has to grow.
		StringBuilder result = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
			case '&':
				result.append("&amp;");
				break;
			case '<':
				result.append("&lt;");
				break;
			case '>':
				result.append("&gt;");
				break;
			case '"':
				result.append("&quot;");
				break;
			case '\'':
				result.append("&#39;");
				break;
			default:
				result.append(c);
			}
		}
		return result.toString();
	}
	
	/**
	 * The items' texts joined by separator.
	 */
	public static String writeWithSeparator(Collection<?> items, String separator)
	{
		StringBuilder result = new StringBuilder();
		for (Iterator<?> it = items.iterator(); it.hasNext(); )
		{
			// A null item is written as "null".
			result.append(it.next());
			if (it.hasNext())
				result.append(separator);
		}
		return result.toString();
	}
	
	/**
	 * The items joined by ", ", for messages shown to users.
	 */
	public static String formatForHumans(Collection<?> items)
	{
		return writeWithSeparator(items, ", ");
	}
	
	/**
	 * The items' toString texts joined by ", ", for messages shown to users.
	 */
	public static String formatForHumansViaToString(Collection<?> items)
	{
		List<String> texts = new ArrayList<String>(items.size());
		for (Object item : items)
			texts.add(String.valueOf(item));
		return formatForHumans(texts);
	}
	
	/**
	 * The array's elements joined by ", "; "null" for a null array.
	 */
	public static String printArray(Object[] array)
	{
		return printArray(array, ", ");
	}
	
	public static String printArray(Object[] array, String separator)
	{
		if (array == null)
			return "null";
		
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < array.length; i++)
		{
			if (i > 0)
				result.append(separator);
			result.append(array[i]);
		}
		return result.toString();
	}
	
	/**
	 * Stores the strings in one string: they are joined by commas, and a comma or backslash inside
	 * a string is preceded by a backslash.  A null element is stored as empty.  decodeArray reverses
	 * it.
	 */
	public static String encodeArray(String[] array)
	{
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < array.length; i++)
		{
			if (i > 0)
				result.append(ARRAY_SEPARATOR);
			
			String element = array[i];
			// A null element is written as nothing, so it reads back as "", not null.
			if (element == null)
				continue;
			for (int j = 0; j < element.length(); j++)
			{
				char c = element.charAt(j);
				if (c == ARRAY_SEPARATOR || c == ARRAY_ESCAPE)
					result.append(ARRAY_ESCAPE);
				// For example, {"a,b", "c"} becomes "a\,b,c".
				result.append(c);
			}
		}
		return result.toString();
	}
	
	/**
	 * The strings stored by encodeArray; an empty string gives an empty array.
	 */
	public static String[] decodeArray(String encoded)
	{
		// Both {} and {""} encode to "", and both decode to {}.
		if (encoded.length() == 0)
			return EMPTY_STRING_ARRAY;
		
		List<String> result = new ArrayList<String>();
		StringBuilder element = new StringBuilder();
		
		for (int i = 0; i < encoded.length(); i++)
		{
			char c = encoded.charAt(i);
			// A backslash as the last character has nothing to escape and is kept as a literal.
			if (c == ARRAY_ESCAPE && i + 1 < encoded.length())
			{
				element.append(encoded.charAt(++i));
			}
			else if (c == ARRAY_SEPARATOR)
			{
				result.add(element.toString());
				element.setLength(0);
			}
			else
			{
				element.append(c);
			}
		}
		// The text after the last separator is always an element, so "a," gives {"a", ""}.
		result.add(element.toString());
		
		return result.toArray(EMPTY_STRING_ARRAY);
	}
	
	/**
	 * The numbers joined by commas, e.g. "2,3".
	 */
	public static String encodeIntegerArray(int[] array)
	{
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < array.length; i++)
		{
			if (i > 0)
				result.append(ARRAY_SEPARATOR);
			result.append(array[i]);
		}
		return result.toString();
	}
	
	/**
	 * The numbers of a comma separated list, e.g. "2, 3" gives {2, 3}.
	 * @throws NumberFormatException if an element is not a number
	 */
	public static int[] decodeIntegerArray(String encoded)
	{
		String[] elements = decodeArray(encoded);
		int[] result = new int[elements.length];
		for (int i = 0; i < elements.length; i++)
			result[i] = Integer.parseInt(elements[i].trim());
		return result;
	}
}
