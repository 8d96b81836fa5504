package com.dalvinia.realbrowsers.recording.events;

import java.io.Serializable;
import java.util.Locale;

/**
 * Name of an HTML attribute. HTML attribute names are case-insensitive, so names are kept in lower
 * case and compare equal regardless of the case they were given in.
 */
public final class AttributeName implements Serializable
{
	/**
	 * Lower-cases with Locale.ROOT so the result does not depend on the default locale (under a
	 * Turkish locale "ID" would not become "id"). A null name throws NullPointerException.
	 */
	public AttributeName(String name)
	{
		if (name == null)
			throw new NullPointerException();
		_name = name.toLowerCase(Locale.ROOT);
	}

	/**
	 * Case-insensitive by construction: new AttributeName("ID") equals AttributeName.ID, and
	 * hashCode uses the same lower-cased name.
	 */
	@Override
	public boolean equals(Object o)
	{
		return o instanceof AttributeName && _name.equals(((AttributeName)o)._name);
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

	public static final AttributeName ID = new AttributeName("id");
	public static final AttributeName NAME = new AttributeName("name");
	public static final AttributeName CLASS = new AttributeName("class");
	public static final AttributeName TYPE = new AttributeName("type");
	public static final AttributeName SIZE = new AttributeName("size");
	public static final AttributeName ROWS = new AttributeName("rows");
	public static final AttributeName COLS = new AttributeName("cols");
	public static final AttributeName STYLE = new AttributeName("style");
	public static final AttributeName VALUE = new AttributeName("value");
	public static final AttributeName MULTIPLE = new AttributeName("multiple");

	private final String _name;

	private static final long serialVersionUID = 1L;
}
