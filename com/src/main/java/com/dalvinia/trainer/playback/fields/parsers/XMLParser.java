package com.dalvinia.trainer.playback.fields.parsers;

import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.parsing.HeaderValueAttributesMap;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.BinaryValueFieldData;
import com.dalvinia.trainer.playback.fields.FieldFacadeRelativeUID;
import com.dalvinia.trainer.playback.fields.FieldType;
import com.dalvinia.trainer.playback.fields.HeaderTaggedFieldFacade;
import com.dalvinia.trainer.playback.fields.ParsedBinaryFieldData;
import com.dalvinia.trainer.playback.fields.RecursiveFieldFactory;

import java.nio.ByteBuffer;
import java.util.regex.Pattern;

/**
 * Splits XML message bodies (e.g. SOAP) into fields, all of type XML: each element is a
 * name/value/attribute field whose name is the tag name, whose attributes are name/value pairs
 * (values without their quotes) and whose value is its content: the text when it holds only text,
 * otherwise a list of its child elements and non-blank text. The prolog, comments, processing
 * instructions and DOCTYPE become no fields; CDATA sections are text. Entities are left as they
 * are.
 */
public class XMLParser implements BinaryParser
{
	private XMLParser() {}

	public String getName()
	{
		return TextFactory.getText("Parser.XML.name");
	}

	public FieldFacadeRelativeUID getIdentity()
	{
		return new FieldFacadeRelativeUID("XML");
	}

	public ParserConfiguration getConfiguration()
	{
		return null;
	}

	/**
	 * Message bodies whose Content-Type is an XML type (text/xml, application/xml,
	 * application/soap+xml, ...).
	 */
	public boolean shouldParse(BaseBinaryFieldFacade field)
	{
		if (!field.isDescendentOfType(FieldType.MessageBody))
			return false;
		if (!(field instanceof HeaderTaggedFieldFacade))
			return false;
		HeaderSet headers = ((HeaderTaggedFieldFacade)field).getHeaders();
		if (headers == null)
			return false;
		HeaderValueAttributesMap content_type = headers.getHeaderValueMap(HeaderID.CONTENT_TYPE);
		if (content_type == null)
			return false;
		return CONTENT_TYPES_XML.matcher(content_type.getBaseValue()).matches();
	}

	public ParsedBinaryFieldData parse(BinaryValueFieldData field) throws ParsingException
	{
		Cursor c = new Cursor(field.getValue());
		// An empty body gives an empty result, not an exception.
		if (c.isEmpty())
			return c._fac.result();
		parseContent(c, true);
		// parseContent stops before the end only at "</" on the top level, which is an end tag
		// with no open element.
		if (!c._eof)
			throw new ParsingException("XMLParser: unexpected end tag at offset " + c._index);
		return c._fac.result();
	}

	/**
	 * Parses elements and text until an end tag ("</", left current) or the end of the input.
	 * Blank text, and any text at the top level, becomes no field.
	 */
	private void parseContent(Cursor c, boolean top) throws ParsingException
	{
		while (!c._eof)
		{
			if (c.value() == '<')
			{
				// The "</" is left current so that parseElement can end the value before it.
				if (c.match("</"))
					return;
				// The CDATA and comment prefixes are tested before the general "<!" so that they
				// are not skipped as declarations.
				if (c.match("<![CDATA["))
					parseText(c, top);
				else if (c.match("<!--"))
					c.skipPast("-->");
				else if (c.match("<?") || c.match("<!"))
					c.skipPast(">");
				else
					parseElement(c);
			}
			else
				parseText(c, top);
		}
	}

	/** Text (and CDATA sections) up to the next tag; a field only when not blank. */
	private void parseText(Cursor c, boolean top) throws ParsingException
	{
		int start = c._index;
		boolean blank = true;
		// On the top level no field is opened; the text is only stepped over.
		if (!top)
			c._fac.begin(true);
		while (!c._eof)
		{
			// CDATA is checked before '<' so that a CDATA section continues the text instead of
			// ending it.
			if (c.match("<![CDATA["))
			{
				blank = false;
				c.skipPast("]]>");
				continue;
			}
			if (c.value() == '<')
				break;
			if (!isWhitespace(c.value()))
				blank = false;
			c.next();
		}
		if (top)
			return;
		if (blank || c._index == start)
			c._fac.disregard();
		else
			c.end();
	}

	/** An element, from its '<' (current) to past its end. */
	private void parseElement(Cursor c) throws ParsingException
	{
		// This pair field is closed by endInclusive once the element's '>' has been passed.
		c._fac.beginNameValueAttributePair(true);

		// Steps over the '<'.
		c.next();
		c._fac.begin(true);
		c._fac.annotate(FieldType.Name);
		// The tag name runs up to whitespace, '/' or '>'.
		while (!c._eof && !isWhitespace(c.value()) && c.value() != '/' && c.value() != '>')
			c.next();
		c.end();
		c.skipWhitespace();

		if (!c._eof && c.value() != '/' && c.value() != '>')
			parseAttributes(c);
		// The name or attributes have run to the end of the input without a closing '/' or '>'.
		if (c._eof)
			throw new ParsingException("XMLParser: unterminated start tag");

		if (c.value() == '/')
		{
			// an empty element: its value is empty
			c._fac.begin(true);
			c._fac.annotate(FieldType.Value);
			c._fac.end(false);
			// Steps over "/>" so that the element field includes it.
			c.skipPast(">");
			c.endInclusive();
			return;
		}

		// c.value() == '>'
		if (c.isTextOnlyContent())
		{
			// A text-only value is its raw bytes up to the end tag, CDATA markers included.
			c._fac.begin(false);
			c._fac.annotate(FieldType.Value);
			c.next();
			// CDATA is skipped as a whole so that a "</" inside it does not end the value.
			while (!c._eof && !c.match("</"))
			{
				if (c.match("<![CDATA["))
					c.skipPast("]]>");
				else
					c.next();
			}
		}
		else
		{
			// The value is a list of child fields with no delimiter.
			c._fac.beginList(false, "");
			c._fac.annotate(FieldType.Value);
			c.next();
			parseContent(c, false);
		}
		// Running out of input here means the element has no end tag.
		if (c._eof)
			throw new ParsingException("XMLParser: missing end tag");
		c._fac.end(false);
		// The end tag's name is skipped without being read.
		c.skipPast(">");
		c.endInclusive();
	}

	/** Attributes, up to the '/' or '>' that ends the start tag (left current). */
	private void parseAttributes(Cursor c) throws ParsingException
	{
		c._fac.beginList(true, " ");
		c._fac.annotate(FieldType.Attributes);
		while (!c._eof && c.value() != '/' && c.value() != '>')
		{
			c._fac.beginNameValuePair(true);
			c._fac.begin(true);
			c._fac.annotate(FieldType.Name);
			while (!c._eof && c.value() != '=' && c.value() != '/' && c.value() != '>' && !isWhitespace(c.value()))
				c.next();
			c.end();
			c.skipWhitespace();
			if (!c._eof && c.value() == '=')
			{
				c.next();
				c.skipWhitespace();
				if (c._eof)
					throw new ParsingException("XMLParser: unterminated attribute");
				// A quoted value ends at the next byte equal to its opening quote. The field
				// excludes the quotes, and the closing quote is stepped over afterwards.
				byte quote = c.value();
				if (quote == '"' || quote == '\'')
				{
					c._fac.begin(false);
					c._fac.annotate(FieldType.Value);
					c.next();
					while (!c._eof && c.value() != quote)
						c.next();
					if (c._eof)
						throw new ParsingException("XMLParser: unterminated attribute value");
					c._fac.end(false);
					c.next();
				}
				else
				{
					// An unquoted value ends at whitespace, '/' or '>'.
					c._fac.begin(true);
					c._fac.annotate(FieldType.Value);
					while (!c._eof && c.value() != '/' && c.value() != '>' && !isWhitespace(c.value()))
						c.next();
					c.end();
				}
			}
			else
			{
				// an attribute without a value
				c._fac.begin(true);
				c._fac.annotate(FieldType.Value);
				c._fac.end(false);
			}
			// Closes the name/value pair of this attribute.
			c.end();
			c.skipWhitespace();
		}
		// Closes the attribute list opened on entry.
		c.end();
	}

	private static boolean isWhitespace(byte b)
	{
		// Only these four ASCII bytes count as whitespace.
		return b == ' ' || b == '\t' || b == '\r' || b == '\n';
	}

	/**
	 * The factory with the index of its current byte. _eof is set once the last byte has been
	 * passed; the current byte is then still the last one.
	 */
	private static class Cursor
	{
		Cursor(ByteBuffer value)
		{
			// A duplicate lets isTextOnlyContent look ahead by absolute index without moving the
			// caller's buffer.
			_buffer = value.duplicate();
			_start = _buffer.position();
			_fac = new RecursiveFieldFactory(value, FieldType.XML);
			_eof = !_buffer.hasRemaining();
		}

		boolean isEmpty()
		{
			return _buffer.remaining() == 0;
		}

		byte value()
		{
			return _fac.value();
		}

		void next()
		{
			// At the last byte, next only sets _eof, so value() still returns that byte.
			if (_fac.hasRemaining())
			{
				_fac.advance();
				_index++;
			}
			else
				_eof = true;
		}

		boolean match(String text)
		{
			return !_eof && _fac.match(text);
		}

		void skipWhitespace()
		{
			while (!_eof && isWhitespace(value()))
				next();
		}

		/** Moves past the end of the text's next occurrence (or to the end of the input). */
		void skipPast(String text)
		{
			while (!_eof && !match(text))
				next();
			// Steps over the found text. For "-->" that is three calls, and fewer if the input
			// ends first.
			for (int i = 0; i < text.length() && !_eof; i++)
				next();
		}

		/** Ends the open field before the current byte, or after the last one at the end. */
		void end() throws ParsingException
		{
			_fac.end(_eof);
		}

		/**
		 * Ends the open field after the byte before the current one (the one just passed), or
		 * after the last one at the end.
		 */
		void endInclusive() throws ParsingException
		{
			_fac.end(_eof);
		}

		/**
		 * True if the content after the current '>' holds no element: the first tag in it is an
		 * end tag (CDATA sections are text).
		 */
		boolean isTextOnlyContent()
		{
			int limit = _buffer.limit();
			// _start + _index is the absolute index of the current '>'; adding 1 starts just past
			// it.
			int i = _start + _index + 1;
			while (i < limit)
			{
				if (_buffer.get(i) == '<')
				{
					if (startsWith(i, "<![CDATA["))
					{
						int end = indexOf(i, "]]>");
						// An unterminated CDATA section holds no element, so the content counts as
						// text only.
						if (end < 0)
							return true;
						// Adding 3 steps over "]]>".
						i = end + 3;
						continue;
					}
					// A '<' as the last byte is not an end tag.
					return i + 1 < limit && _buffer.get(i + 1) == '/';
				}
				i++;
			}
			return true;
		}

		private boolean startsWith(int i, String text)
		{
			if (i + text.length() > _buffer.limit())
				return false;
			for (int k = 0; k < text.length(); k++)
				if (_buffer.get(i + k) != text.charAt(k))
					return false;
			return true;
		}

		private int indexOf(int from, String text)
		{
			for (int i = from; i + text.length() <= _buffer.limit(); i++)
				if (startsWith(i, text))
					return i;
			return -1;
		}

		final RecursiveFieldFactory _fac;
		final ByteBuffer _buffer;
		final int _start;
		int _index = 0;
		boolean _eof;
	}

	/**
	 * Base content types (without parameters) that carry XML: text/xml, application/xml and
	 * application/...+xml (e.g. soap+xml, atom+xml).
	 */
	public static final Pattern CONTENT_TYPES_XML = Pattern.compile(
		"\\s*(?:application|text)/(?:[\\w.+-]*\\+)?xml\\s*", Pattern.CASE_INSENSITIVE);

	public static final XMLParser INSTANCE = new XMLParser();
}
