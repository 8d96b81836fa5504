package com.dalvinia.util.parsing.html;

import com.dalvinia.util.parsing.Region;

import java.nio.charset.StandardCharsets;
import java.util.NoSuchElementException;

/**
 * The kinds of an HTML input element, given by its type attribute.
 */
public enum InputType
{
	TEXT,
	PASSWORD,
	CHECKBOX,
	RADIO,
	SUBMIT,
	RESET,
	FILE,
	HIDDEN,
	IMAGE,
	BUTTON;
	
	/**
	 * The type of the input element; TEXT when it has no type attribute.
	 * @throws NoSuchElementException if the type attribute names no known type; the message is the
	 * attribute's value
	 */
	public static InputType getType(Element input)
		throws NoSuchElementException
	{
		Region type_attribute = input.getAttributeValue(HtmlConstants.INPUT_ATTRIBUTE_TYPE);
		if (type_attribute == null)
			return TEXT;
		
		for (InputType type : values())
		{
			// Compared ignoring ASCII case against the lower-case constant name, so
			// type="Checkbox" gives CHECKBOX.
			if (type_attribute.contentEqualsIgnoreCase(type._name))
				return type;
		}
		// A type not listed here, including an empty type="", throws rather than falling back to
		// TEXT.
		throw new NoSuchElementException(type_attribute.toString());
	}
	
	private final byte[] _name = name().toLowerCase().getBytes(StandardCharsets.US_ASCII);
}
