package com.dalvinia.util.parsing.html;

import java.nio.charset.StandardCharsets;

/**
 * Attribute names and values of HTML, as the bytes they appear as in a document.  Attribute names
 * are matched ignoring case.
 */
public final class HtmlConstants
{
	private HtmlConstants()
	{
	}
	
	private static byte[] bytes(String text)
	{
		// US-ASCII gives one byte per character, the form these are compared in against document
		// bytes.
		return text.getBytes(StandardCharsets.US_ASCII);
	}
	
	/**
	 * Names are written in lower case; Element matches them ignoring ASCII case.
	 */
	public static final byte[] ELEMENT_ATTRIBUTE_NAME = bytes("name");
	public static final byte[] ELEMENT_ATTRIBUTE_VALUE = bytes("value");
	public static final byte[] ELEMENT_ATTRIBUTE_CONTENT = bytes("content");
	public static final byte[] ELEMENT_ATTRIBUTE_HTTP_EQUIV = bytes("http-equiv");
	public static final byte[] INPUT_ATTRIBUTE_TYPE = bytes("type");
	public static final byte[] INPUT_ATTRIBUTE_CHECKED = bytes("checked");
	public static final byte[] SELECT_ATTRIBUTE_MULTIPLE = bytes("multiple");
	public static final byte[] OPTION_ATTRIBUTE_SELECTED = bytes("selected");
	public static final byte[] CONTROL_ATTRIBUTE_DISABLED = bytes("disabled");
	
	/** The http-equiv value of a meta element that sets a cookie. */
	public static final byte[] ELEMENT_ATTRIBUTE_VALUE_SET_COOKIE = bytes("set-cookie");
	
	/** The entity of '&amp;' as written in HTML, for example between URL parameters in an attribute. */
	public static final byte[] AMPERSAND_ENTITY_BYTES = bytes("&amp;");
}
