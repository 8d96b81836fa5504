package com.dalvinia.trainer.playback.fields.parsers;

import com.aldelix.util.TextFactory;
import com.aldelix.util.URLEncoder;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.BinaryValueFieldData;
import com.dalvinia.trainer.playback.fields.FieldFacadeRelativeUID;
import com.dalvinia.trainer.playback.fields.FieldType;
import com.dalvinia.trainer.playback.fields.ListFieldFactory;
import com.dalvinia.trainer.playback.fields.NameValueFieldFactory;
import com.dalvinia.trainer.playback.fields.ParsedBinaryFieldData;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A field splitter with a user chosen regular expression: each match becomes a field. With two
 * groups the first is the name and the second the value of a name/value pair, with one group the
 * group is the field, otherwise the whole match. The value is matched as ISO-8859-1 text, so text
 * offsets are byte offsets.
 */
public class UserDefinedRegexParser implements BinaryParser
{
	public UserDefinedRegexParser(Configuration config)
	{
		_config = config;
		// The pattern is compiled once per parser. The Configuration constructor has already
		// rejected an invalid expression.
		_pattern = Pattern.compile(config.getPattern());
	}

	/** True if the pattern matches somewhere in the value. */
	public boolean shouldParse(BaseBinaryFieldFacade field)
	{
		return _pattern.matcher(toText(field.getField().getValue())).find();
	}

	public ParsedBinaryFieldData parse(BinaryValueFieldData field) throws ParsingException
	{
		ListFieldFactory base = new ListFieldFactory(field, null);
		base.setLeafEncoding(URLEncoder.FORM_URL_ENCODER);
		base.addType(FieldType.UserDefined);
		Matcher m = _pattern.matcher(toText(field.getSliceOfValue()));
		while (m.find())
		{
			// Empty matches are skipped so that a pattern such as "x*" adds no zero-length fields.
			// find() moves past an empty match by itself.
			if (m.end() == m.start())
				continue;
			// start(n) is -1 for a group that took no part in the match, so the code falls back to
			// one group or the whole match. Name and value offsets are relative to the pair. For
			// example, "a=1" at offset 5 gives name (0,1) and value (2,1).
			if (m.groupCount() >= 2 && m.start(1) >= 0 && m.start(2) >= 0)
			{
				NameValueFieldFactory f = base.startNameValuePair(m.start(), m.end() - m.start());
				f.setName(m.start(1) - m.start(), m.end(1) - m.start(1));
				f.setValue(m.start(2) - m.start(), m.end(2) - m.start(2));
				f.createField();
			}
			else if (m.groupCount() >= 1 && m.start(1) >= 0)
				base.addField(m.start(1), m.end(1) - m.start(1));
			else
				base.addField(m.start(), m.end() - m.start());
		}
		return base.createField();
	}

	private static String toText(ByteBuffer value)
	{
		byte[] bytes = new byte[value.remaining()];
		// Reading from a duplicate leaves the caller's buffer position unchanged.
		value.duplicate().get(bytes);
		// ISO-8859-1 maps each byte to exactly one char, so regex offsets equal byte offsets.
		return new String(bytes, StandardCharsets.ISO_8859_1);
	}

	public String getName()
	{
		return TextFactory.getText("Parser.UserDefinedRegex.name", new Object[]{_config.getPattern()});
	}

	public FieldFacadeRelativeUID getIdentity()
	{
		// A name-based UUID of the pattern is the same for the same pattern on every run, so
		// stored preferences still match it.
		UUID id = UUID.nameUUIDFromBytes(_config.getPattern().getBytes(StandardCharsets.UTF_8));
		return new FieldFacadeRelativeUID("regex(" + id + ")");
	}

	public ParserConfiguration getConfiguration()
	{
		return _config;
	}

	/** The configuration of a regular expression parser: the expression. */
	public static final class Configuration implements ParserConfiguration
	{
		public Configuration(String pattern)
		{
			// rejects an invalid expression here rather than when the parser is built
			Pattern.compile(pattern);
			_pattern = pattern;
		}

		public String getPattern()
		{
			return _pattern;
		}

		public String getName()
		{
			return TextFactory.getText("UserDefinedRegexParserConfiguration.name");
		}

		public Parser construct()
		{
			return new UserDefinedRegexParser(this);
		}

		private final String _pattern;

		private static final long serialVersionUID = 1L;
	}

	private final Configuration _config;
	private final Pattern _pattern;

	/** Name/value pairs written name=value, separated by anything else. */
	public static final UserDefinedRegexParser EXAMPLE = new UserDefinedRegexParser(new Configuration("([\\w.-]+)=([^&;,\\s]*)"));
}
