package com.dalvinia.net.encoding;

import com.aldelix.util.Debug;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Decodes HTML character references: named entities such as {@code &amp;} and numeric ones such
 * as {@code &#233;} or {@code &#xE9;}, and hands the result to a sub decoder (for example a URL
 * encoder, so page text becomes form data). A named entity needs its closing ';'; a numeric one
 * may go without. An unknown or malformed reference is left as it is. In the byte form a
 * decoded character beyond ASCII is written as UTF-8.
 */
public final class EntityDecoder implements IChainedDecoder
{
	private EntityDecoder(IMultiPassVariableDecoder sub_decoder)
	{
		if (sub_decoder == null)
			throw new NullPointerException("sub decoder");
		_sub_decoder = sub_decoder;
	}


	/**
	 * An HTML entity decoder that passes its output through unchanged.
	 *
	 * @return the decoder, or null when the entity table cannot be read
	 */
	public static EntityDecoder getHTMLEntityDecoder()
	{
		try
		{
			return getHtmlEntityDecoder(NULL_DECODER);
		}
		catch (IOException e)
		{
			Debug.log.out("EntityDecoder.getHTMLEntityDecoder() - unable to read the entity table", e);
			return null;
		}
	}


	/**
	 * An HTML entity decoder that passes its output to the given decoder.
	 *
	 * @throws IOException when the entity table cannot be read
	 */
	public static EntityDecoder getHtmlEntityDecoder(IMultiPassVariableDecoder sub_decoder) throws IOException
	{
		// Loads the table up front so a missing or bad table fails here, rather than later
		// decoding with an empty table.
		getEntityTable();
		return new EntityDecoder(sub_decoder);
	}


	/**
	 * The HTML entity decoder over the given decoder, or the given decoder alone when the entity
	 * table cannot be read.
	 */
	public static IVariableDecoder suggestDecoder(IMultiPassVariableDecoder sub_decoder)
	{
		try
		{
			return getHtmlEntityDecoder(sub_decoder);
		}
		catch (IOException e)
		{
			Debug.log.out("EntityDecoder.suggestDecoder() - unable to read the entity table; entities are left undecoded", e);
			return sub_decoder;
		}
	}


	public IVariableDecoder getSubDecoder()
	{
		return _sub_decoder;
	}


	public byte[] capture(byte[] data, int offset, int length)
	{
		ByteArrayBuffer output = new ByteArrayBuffer();
		int end = offset + length;
		int run_start = offset;
		int i = offset;
		// Indices stay absolute in data, so parseReference is bounded by end, not by the sequence
		// length.
		CharSequence text = new ByteSequence(data);
		while (i < end)
		{
			if (data[i] != '&')
			{
				i++;
				continue;
			}
			int[] reference = parseReference(text, i, end);
			if (reference == null)
			{
				// Not a valid reference: the '&' stays in the current run and passes on unchanged.
				i++;
				continue;
			}
			if (i > run_start)
				_sub_decoder.capturePart(data, run_start, i - run_start, output);
			// A character beyond ASCII goes out as UTF-8; for example &#233; gives the bytes 0xC3
			// 0xA9.
			writeUtf8(reference[0], _sub_decoder, output);
			i = reference[1];
			run_start = i;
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
		// Made only once a reference is found, so input without references can be returned as it
		// is.
		StringBuilder result = null;
		int run_start = start;
		int i = start;
		CharSequence text = new CharBufferSequence(data);
		while (i < end)
		{
			if (data.get(i) != '&')
			{
				i++;
				continue;
			}
			int[] reference = parseReference(text, i, end);
			if (reference == null)
			{
				i++;
				continue;
			}
			if (result == null)
				result = new StringBuilder(end - start);
			if (i > run_start)
				_sub_decoder.capturePart(text.subSequence(run_start, i), result);
			_sub_decoder.capturePart(reference[0], result);
			i = reference[1];
			run_start = i;
		}
		if (result == null)
		{
			// Nothing to decode here: the input goes to the sub decoder as it is.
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
	 * Reads the character reference starting with the '&' at {@code start}.
	 *
	 * @return the code point and the index just past the reference, or null when there is no
	 *         valid reference here
	 */
	private static int[] parseReference(CharSequence text, int start, int end)
	{
		int i = start + 1;
		if (i >= end)
			return null;
		if (text.charAt(i) == '#')
		{
			i++;
			int radix = 10;
			if (i < end && (text.charAt(i) == 'x' || text.charAt(i) == 'X'))
			{
				radix = 16;
				i++;
			}
			int digits_start = i;
			long value = 0;
			// Stops once the value passes MAX_CODE_POINT, so a long run of digits cannot overflow
			// the long.
			while (i < end && Character.digit(text.charAt(i), radix) >= 0 && value <= Character.MAX_CODE_POINT)
			{
				value = value * radix + Character.digit(text.charAt(i), radix);
				i++;
			}
			// No digits, zero, or beyond Unicode: &#;, &#0; and &#1114112; (one past 0x10FFFF) are
			// all left as they are.
			if (i == digits_start || value > Character.MAX_CODE_POINT || value == 0)
				return null;
			// The ';' is optional here: &#65x gives "A" followed by "x".
			if (i < end && text.charAt(i) == ';')
				i++;
			return new int[] { (int) value, i };
		}
		int name_start = i;
		// Bounds the scan for a long run of letters with no ';'; a name longer than the bound
		// fails the ';' check below.
		while (i < end && i - name_start <= MAX_NAME_LENGTH && isNameChar(text.charAt(i)))
			i++;
		// A named entity must be followed at once by ';'.
		if (i == name_start || i >= end || text.charAt(i) != ';')
			return null;
		Integer code_point = getEntities().get(text.subSequence(name_start, i).toString());
		if (code_point == null)
			return null;
		return new int[] { code_point.intValue(), i + 1 };
	}


	private static boolean isNameChar(char c)
	{
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
	}


	/**
	 * Passes the UTF-8 bytes of the code point to the decoder one at a time.
	 */
	static void writeUtf8(int code_point, IMultiPassVariableDecoder decoder, ByteArrayBuffer output)
	{
		if (code_point < 0x80)
		{
			decoder.capturePart((byte) code_point, output);
		}
		else
		{
			// Character.toChars gives a surrogate pair beyond the BMP, so the encoder writes one
			// 4-byte UTF-8 sequence.
			byte[] bytes = new String(Character.toChars(code_point)).getBytes(UTF8);
			for (byte b : bytes)
				decoder.capturePart(b, output);
		}
	}


	/**
	 * The entity table, or an empty one when it cannot be read (a decoder read back from a stream
	 * is not made through the factory methods that check it).
	 */
	private static Map<String, Integer> getEntities()
	{
		try
		{
			return getEntityTable();
		}
		catch (IOException e)
		{
			// With an empty table named entities are left undecoded; numeric ones are still
			// decoded.
			return Collections.emptyMap();
		}
	}


	/**
	 * Synchronized so the table is loaded once and _entities is only read and written under the
	 * lock.
	 */
	private static synchronized Map<String, Integer> getEntityTable() throws IOException
	{
		if (_entities == null)
		{
			InputStream in = EntityDecoder.class.getResourceAsStream(ENTITY_TABLE);
			if (in == null)
				throw new IOException("Missing resource " + ENTITY_TABLE);
			Properties table = new Properties();
			try
			{
				table.load(in);
			}
			finally
			{
				in.close();
			}
			// Twice the entry count keeps the map under its 0.75 load factor, so it is never
			// rehashed while filling.
			Map<String, Integer> entities = new HashMap<String, Integer>(table.size() * 2);
			for (String name : table.stringPropertyNames())
			{
				try
				{
					entities.put(name, Integer.valueOf(table.getProperty(name).trim()));
				}
				catch (NumberFormatException e)
				{
					// One bad value fails the whole table; _entities stays null, so the next call
					// tries again.
					throw new IOException("Bad entry in " + ENTITY_TABLE + ": " + name, e);
				}
			}
			_entities = Collections.unmodifiableMap(entities);
		}
		return _entities;
	}


	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof EntityDecoder && _sub_decoder.equals(((EntityDecoder) obj)._sub_decoder);
	}


	@Override
	public int hashCode()
	{
		return EntityDecoder.class.hashCode() ^ _sub_decoder.hashCode();
	}


	/**
	 * Reads bytes as ISO-8859-1 characters, so entity names and digits can be matched the same way
	 * in bytes and in text.
	 */
	static final class ByteSequence implements CharSequence
	{
		ByteSequence(byte[] data)
		{
			_data = data;
		}

		public char charAt(int index)
		{
			// Masked to 0..255; without it bytes of 0x80 and above would become chars from 0xFF80.
			return (char) (_data[index] & 0xff);
		}

		public int length()
		{
			// The whole array, not just the range being captured.
			return _data.length;
		}

		public CharSequence subSequence(int start, int end)
		{
			return new String(_data, start, end - start, ISO_8859_1);
		}

		@Override
		public String toString()
		{
			return new String(_data, ISO_8859_1);
		}

		private final byte[] _data;
	}


	/**
	 * Reads a CharBuffer by absolute index, so its position is left alone.
	 */
	static final class CharBufferSequence implements CharSequence
	{
		CharBufferSequence(CharBuffer data)
		{
			_data = data;
		}

		public char charAt(int index)
		{
			return _data.get(index);
		}

		public int length()
		{
			// Indices are absolute, so the length is the limit and includes chars before the
			// position.
			return _data.limit();
		}

		public CharSequence subSequence(int start, int end)
		{
			// A duplicate, so setting its limit and position leaves the caller's buffer as it was.
			CharBuffer slice = _data.duplicate();
			slice.limit(end);
			slice.position(start);
			return slice.toString();
		}

		@Override
		public String toString()
		{
			return subSequence(0, _data.limit()).toString();
		}

		private final CharBuffer _data;
	}


	private final IMultiPassVariableDecoder _sub_decoder;

	private static final String ENTITY_TABLE = "HtmlEntities.properties";
	private static final int MAX_NAME_LENGTH = 32;
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1");
	/** Loaded on first use, then shared and never changed. */
	private static Map<String, Integer> _entities = null;

	private static final long serialVersionUID = 1L;
}
