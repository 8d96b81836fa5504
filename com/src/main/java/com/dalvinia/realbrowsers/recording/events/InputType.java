package com.dalvinia.realbrowsers.recording.events;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Types of INPUT elements (the type attribute).
 */
public final class InputType
{
	private InputType()
	{
	}

	/**
	 * True for fields the user types text into: a TEXTAREA, or an INPUT whose type takes typed text
	 * (an INPUT without a type, or with one the browser does not know, is a text field).
	 */
	public static boolean isTextInput(Element element)
	{
		if (ElementTag.TEXTAREA.equals(element.getTagName()))
			return true;
		if (!ElementTag.INPUT.equals(element.getTagName()))
			return false;
		String type = element.getAttribute(AttributeName.TYPE.toString());
		if (type == null)
			return true;
		// Surrounding spaces and case are ignored, so " Email " counts as email. An empty or
		// unknown type, like a missing one, counts as text.
		type = type.trim().toLowerCase(Locale.ROOT);
		return TEXT_TYPES.contains(type) || !KNOWN_TYPES.contains(type);
	}

	/** INPUT types whose value is typed text. */
	public static final Set<String> TEXT_TYPES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
		"text", "password", "email", "search", "tel", "url", "number", "date", "datetime-local", "month", "time", "week")));

	/**
	 * Must contain every entry of TEXT_TYPES plus the non-text types; a type missing from here is
	 * treated as a text field.
	 */
	private static final Set<String> KNOWN_TYPES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
		"text", "password", "email", "search", "tel", "url", "number", "date", "datetime-local", "month", "time", "week",
		"checkbox", "radio", "submit", "reset", "button", "image", "file", "hidden", "color", "range")));
}
