package com.dalvinia.net.encoding;

import com.dalvinia.util.ByteArrayBuffer;

import java.nio.CharBuffer;

/**
 * Decodes the escapes of JavaScript string literals ({@code \n}, {@code \"}, {@code \x41},
 * {@code \\u00e9}, {@code \\u{1F600}} ...) and hands the result to a sub decoder. A backslash before
 * any other character just stands for that character, and a backslash before a line break
 * continues the line. In the byte form a decoded character beyond ASCII is written as UTF-8.
 */
public final class JavascriptDecoder implements IChainedDecoder
{
	public JavascriptDecoder(IMultiPassVariableDecoder sub_decoder)
	{
		if (sub_decoder == null)
			throw new NullPointerException("sub decoder");
		_sub_decoder = sub_decoder;
	}


	public IVariableDecoder getSubDecoder()
	{
		return _sub_decoder;
	}


	public byte[] capture(byte[] data, int offset, int length)
	{
		ByteArrayBuffer output = new ByteArrayBuffer();
		CharSequence text = new EntityDecoder.ByteSequence(data);
		int end = offset + length;
		int run_start = offset;
		int i = offset;
		while (i < end)
		{
			// A backslash at the very end has nothing to escape and stays in the run; parseEscape
			// needs one more character.
			if (data[i] != '\\' || i + 1 >= end)
			{
				i++;
				continue;
			}
			int[] escape = parseEscape(text, i, end);
			if (i > run_start)
				_sub_decoder.capturePart(data, run_start, i - run_start, output);
			// DROPPED and KEEP_NEXT are negative, so for them nothing is written and the backslash
			// disappears.
			if (escape[0] >= 0)
				EntityDecoder.writeUtf8(escape[0], _sub_decoder, output);
			i = escape[1];
			run_start = i;
			// A character that stands for itself starts the next run and is not read as an escape.
			if (escape[0] == KEEP_NEXT)
				i++;
		}
		if (end > run_start)
			_sub_decoder.capturePart(data, run_start, end - run_start, output);
		_sub_decoder.completeCapture(output);
		return output.getByteArrayCopy();
	}


	public CharSequence toDecodedForm(CharBuffer data)
	{
		int start = data.position();
		int end = data.limit();
		CharSequence text = new EntityDecoder.CharBufferSequence(data);
		StringBuilder result = null;
		int run_start = start;
		int i = start;
		while (i < end)
		{
			if (data.get(i) != '\\' || i + 1 >= end)
			{
				i++;
				continue;
			}
			int[] escape = parseEscape(text, i, end);
			if (result == null)
				result = new StringBuilder(end - start);
			if (i > run_start)
				_sub_decoder.capturePart(text.subSequence(run_start, i), result);
			if (escape[0] >= 0)
				_sub_decoder.capturePart(escape[0], result);
			i = escape[1];
			run_start = i;
			if (escape[0] == KEEP_NEXT)
				i++;
		}
		if (result == null)
		{
			// No escapes: the input goes to the sub decoder as it is.
			if (_sub_decoder instanceof NullDecoder)
				return data;
			result = new StringBuilder(end - start);
		}
		if (end > run_start)
			_sub_decoder.capturePart(text.subSequence(run_start, end), result);
		_sub_decoder.completeCapture(result);
		return result;
	}


	/**
	 * Reads the escape whose backslash is at {@code start}; at least one character follows it.
	 *
	 * @return the decoded code point and the index just past the escape; or {@link #DROPPED} and
	 *         the index past a line continuation; or {@link #KEEP_NEXT} and the index of a
	 *         character that stands for itself
	 */
	private static int[] parseEscape(CharSequence text, int start, int end)
	{
		int i = start + 1;
		char c = text.charAt(i);
		switch (c)
		{
		case 'b': return new int[] { '\b', i + 1 };
		case 'f': return new int[] { '\f', i + 1 };
		case 'n': return new int[] { '\n', i + 1 };
		case 'r': return new int[] { '\r', i + 1 };
		case 't': return new int[] { '\t', i + 1 };
		case 'v': return new int[] { 0x0b, i + 1 };
		case '0':
			// \0 is NUL only when no digit follows; "\01" falls to KEEP_NEXT, dropping the
			// backslash and keeping "01".
			if (i + 1 >= end || !Character.isDigit(text.charAt(i + 1)))
				return new int[] { 0, i + 1 };
			break;
		case 'x':
		{
			int value = parseHex(text, i + 1, end, 2);
			// Exactly two hex digits are needed; "\x4" drops the backslash and keeps "x4".
			if (value >= 0)
				return new int[] { value, i + 3 };
			break;
		}
		case 'u':
		{
			if (i + 1 < end && text.charAt(i + 1) == '{')
			{
				int close = i + 2;
				while (close < end && text.charAt(close) != '}' && close - i < 10)
					close++;
				if (close < end && text.charAt(close) == '}' && close > i + 2)
				{
					int value = parseHex(text, i + 2, end, close - i - 2);
					// Over 0x10FFFF is rejected; eight digits such as FFFFFFFF overflow int to a
					// negative value, which is rejected too.
					if (value >= 0 && value <= Character.MAX_CODE_POINT)
						return new int[] { value, close + 1 };
				}
				break;
			}
			int value = parseHex(text, i + 1, end, 4);
			if (value < 0)
				break;
			int next = i + 5;
			// A high surrogate followed by an escaped low surrogate forms one character.
			if (Character.isHighSurrogate((char) value) && next + 6 <= end && text.charAt(next) == '\\' && text.charAt(next + 1) == 'u')
			{
				int low = parseHex(text, next + 2, end, 4);
				if (low >= 0 && Character.isLowSurrogate((char) low))
					return new int[] { Character.toCodePoint((char) value, (char) low), next + 6 };
			}
			return new int[] { value, next };
		}
		case '\r':
			// CR LF after a backslash is one line continuation and is dropped as a whole.
			if (i + 1 < end && text.charAt(i + 1) == '\n')
				return new int[] { DROPPED, i + 2 };
			return new int[] { DROPPED, i + 1 };
		case '\n':
		case '\u2028':
		case '\u2029':
			return new int[] { DROPPED, i + 1 };
		default:
			break;
		}
		// The index of the escaped character itself: the caller starts the next run there and
		// skips it, so a doubled backslash gives one backslash.
		return new int[] { KEEP_NEXT, i };
	}


	/**
	 * @return the value of exactly {@code count} hex digits at {@code start}, or -1
	 */
	private static int parseHex(CharSequence text, int start, int end, int count)
	{
		// Too few characters left counts as invalid.
		if (start + count > end)
			return -1;
		int value = 0;
		for (int i = start; i < start + count; i++)
		{
			int digit = Character.digit(text.charAt(i), 16);
			if (digit < 0)
				return -1;
			// For example "e9" gives 0xE9, 233.
			value = (value << 4) | digit;
		}
		return value;
	}


	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof JavascriptDecoder && _sub_decoder.equals(((JavascriptDecoder) obj)._sub_decoder);
	}


	@Override
	public int hashCode()
	{
		return JavascriptDecoder.class.hashCode() ^ _sub_decoder.hashCode();
	}


	/**
	 * Decodes JavaScript escapes and nothing else.
	 */
	public static final JavascriptDecoder JAVASCRIPT_ONLY_DECODER = new JavascriptDecoder(NULL_DECODER);

	/**
	 * Negative so they can never be taken for a code point.
	 */
	private static final int DROPPED = -1;
	private static final int KEEP_NEXT = -2;

	private final IMultiPassVariableDecoder _sub_decoder;

	private static final long serialVersionUID = 1L;
}
