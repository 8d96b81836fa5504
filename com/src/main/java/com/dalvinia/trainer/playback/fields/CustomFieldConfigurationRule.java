/*
 * Base for configured field rules. It holds a rule name read from properties and offers static
 * readers that turn optional property values into ints, regex patterns, string lists and enum
 * constants, each with its own result for a missing key.
 */
package com.dalvinia.trainer.playback.fields;

import com.aldelix.util.Debug;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

public abstract class CustomFieldConfigurationRule
{
	protected final String _name;

	public CustomFieldConfigurationRule(Properties config) {
		// A missing name property leaves the name null.
		_name = config.getProperty(CustomConfigurationRules.RULE_NAME_KEY);
	}
	
	protected CustomFieldConfigurationRule(String name) {
		_name = name;
	}
	
	/**
	 * Returns -1 when the property is missing or not an integer.
	 */
	protected static int optionalInteger(Properties properties, String key) throws IllegalArgumentException
	{
		String value = properties.getProperty(key);
		if (value == null)
			return -1;
		try
		{
			return Integer.parseInt(value);
		}
		catch (NumberFormatException x)
		{
			// A non-numeric value is logged and gives -1, the same as a missing key, so callers
			// cannot tell the two apart.
			Debug.log.out(key + " not an integer: " + value);
			return -1;
		}
	}
	
	protected static Pattern optionalPattern(Properties properties, String key) throws IllegalArgumentException
	{
		return optionalPattern(properties.getProperty(key));
	}
	
	protected static Pattern optionalPattern(String value) throws IllegalArgumentException
	{
		// An absent value gives null; an invalid regex makes Pattern.compile throw
		// PatternSyntaxException, which is an IllegalArgumentException.
		if (value == null)
			return null;
		return Pattern.compile(value);
	}
	
	public static List<String> getList(Properties props, String key)
	{
		String value = props.getProperty(key);
		if (value == null)  return null;
        // Splits on commas and whitespace and drops empty tokens, so "a, b\nc" gives [a, b, c]. A
        // blank value gives an empty list, while a missing key gives null.
        final StringTokenizer st_n = new StringTokenizer(value, ",\n\r\t\f ");
        List<String> list = new ArrayList<String>();
        while (st_n.hasMoreTokens())
        {
        	list.add(st_n.nextToken());
        }
        return list;
	}
	
	protected static <E extends Enum<E>> E lookupEnum(Properties properties, String key, E dft)
	{
		String value = properties.getProperty(key);
		if (value == null)
			return dft;
		// The value is upper-cased before lookup, so "fast" matches a constant FAST. An unknown
		// name makes Enum.valueOf throw IllegalArgumentException. dft must be non-null because its
		// class picks the enum.
		return Enum.valueOf(dft.getDeclaringClass(), value.toUpperCase());
	}

	/**
	 * Base name of this rule.
	 */
	public String getName()
	{
		return _name;
	}
	
}
