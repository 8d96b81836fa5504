package com.dalvinia.realbrowsers.recording.events;

import java.io.Serializable;
import java.util.Locale;

/**
 * Tag name of an HTML element. Tag names are case-insensitive, so they are kept in lower case (the
 * form XPath and CSS selectors use) and compare equal regardless of the case they were given in.
 */
public final class ElementTag implements Serializable
{
	public ElementTag(String name)
	{
		if (name == null)
			throw new NullPointerException();
		// Locale.ROOT keeps lower-casing independent of the default locale. A null name throws
		// NullPointerException.
		_name = name.toLowerCase(Locale.ROOT);
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof ElementTag && _name.equals(((ElementTag)o)._name);
	}

	@Override
	public int hashCode()
	{
		return _name.hashCode();
	}

	@Override
	public String toString()
	{
		return _name;
	}

	/**
	 * Compare with equals, not ==: every element read creates its own ElementTag, e.g. new
	 * ElementTag("INPUT") equals INPUT.
	 */
	public static final ElementTag A = new ElementTag("a");
	public static final ElementTag INPUT = new ElementTag("input");
	public static final ElementTag TEXTAREA = new ElementTag("textarea");
	public static final ElementTag SELECT = new ElementTag("select");
	public static final ElementTag OPTION = new ElementTag("option");
	public static final ElementTag OPTGROUP = new ElementTag("optgroup");

	private final String _name;

	private static final long serialVersionUID = 1L;
}
