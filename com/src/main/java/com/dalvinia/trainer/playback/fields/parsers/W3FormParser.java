/*
 * Splits application/x-www-form-urlencoded message bodies into form fields for playback.
 * shouldParse() picks message bodies by their Content-Type header, and parse() scans the bytes
 * once for '&' and '=' and hands each part's offsets to addField(). addField() turns a part into a
 * name/value pair or a plain field on the shared ListFieldFactory, whose leaves are
 * form-URL-encoded.
 */
package com.dalvinia.trainer.playback.fields.parsers;

import com.aldelix.util.TextFactory;
import com.aldelix.util.URLEncoder;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.parsing.HeaderValueAttributesMap;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.BinaryValueFieldData;
import com.dalvinia.trainer.playback.fields.FieldFacadeRelativeUID;
import com.dalvinia.trainer.playback.fields.FieldType;
import com.dalvinia.trainer.playback.fields.HeaderTaggedFieldFacade;
import com.dalvinia.trainer.playback.fields.ListFieldFactory;
import com.dalvinia.trainer.playback.fields.NameValueFieldFactory;
import com.dalvinia.trainer.playback.fields.ParsedBinaryFieldData;

import java.nio.ByteBuffer;

/**
 * Parser for HTML form submissions in the W3C application/x-www-form-urlencoded format: name=value
 * pairs separated by '&', names and values form-URL-encoded.
 */
public class W3FormParser implements BinaryParser
{
	private W3FormParser() {}

	public String getName()
	{
		return TextFactory.getText("Parser.W3Form.name");
	}

	public FieldFacadeRelativeUID getIdentity()
	{
		return new FieldFacadeRelativeUID("W3Form");
	}

	public ParserConfiguration getConfiguration()
	{
		return null;
	}

	/**
	 * Message bodies whose Content-Type is application/x-www-form-urlencoded (parameters such as a
	 * charset do not matter).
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

		// Parameters are ignored and case and surrounding spaces do not matter, so
		// "Application/X-WWW-Form-Urlencoded; charset=UTF-8" matches.
		return CONTENT_TYPE.equalsIgnoreCase(content_type.getBaseValue().trim());
	}

	/**
	 * Each '&'-separated part becomes a form field: a name/value pair split at its first '=', or a
	 * plain field when it has none. Empty parts are left out.
	 */
	public ParsedBinaryFieldData parse(BinaryValueFieldData field) throws ParsingException
	{
		ListFieldFactory base = new ListFieldFactory(field, String.valueOf((char)FIELD_DELIMITER));
		base.setLeafEncoding(URLEncoder.FORM_URL_ENCODER);
		base.addType(FieldType.FormField);

		ByteBuffer b = field.getSliceOfValue();
		// name_end stays -1 until the part's first '='; a later '=' in the same part becomes part
		// of the value.
		int start = 0, name_end = -1;
		while (b.hasRemaining())
		{
			byte cur = b.get();
			if (cur == NAME_VALUE_DELIMITER && name_end < 0)
				name_end = b.position() - 1;
			else if (cur == FIELD_DELIMITER)
			{
				// position() is already past the '&', so the part ends just before the delimiter
				// and does not include it.
				int end = b.position() - 1;
				addField(base, start, name_end, end);
				name_end = -1;
				start = b.position();
			}
		}
		// The last part runs to the limit, so the body needs no trailing '&'; a trailing '&'
		// leaves an empty part, which addField() drops.
		addField(base, start, name_end, b.limit());
		return base.createField();
	}

	private static void addField(ListFieldFactory base, int start, int name_end, int end)
	{
		// Empty parts, such as the one between the two '&' of "a&&b", become no field.
		if (start >= end)
			return;
		if (name_end >= 0)
		{
			NameValueFieldFactory f = base.startNameValuePair(start, end - start);
			// For "x=12" at start 4, name_end is 5: the name is at offset 0 with length 1, and the
			// value is at offset 2 with length 2, both relative to the pair.
			f.setName(0, name_end - start);
			int value_start = name_end + 1;
			f.setValue(value_start - start, end - value_start);
			f.createField();
		}
		else
			base.addField(start, end - start);
	}

	public static final String CONTENT_TYPE = "application/x-www-form-urlencoded";

	private static final byte FIELD_DELIMITER = '&';
	private static final byte NAME_VALUE_DELIMITER = '=';

	public static final W3FormParser INSTANCE = new W3FormParser();
}
