package com.aldelix.util;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up the texts shown to users by key. The texts live in the resource
 * com/aldelix/util/TextFactory.properties; a text given arguments is formatted with
 * java.text.MessageFormat ({0}, {1}, ... stand for the arguments, and a single quote must be
 * written twice), a text without arguments is returned as written.
 */
public class TextFactory
{
	private TextFactory()
	{
	}

	/**
	 * @return the text for the key; if there is none (which is logged), the key in angle
	 * brackets (as "<key>"), which callers can recognize as missing.
	 */
	public static String getText(String key)
	{
		String text = lookup(key);
		// The key comes back in angle brackets, e.g. "<key>", rather than null, so callers can
		// always show the result.
		return text == null ? missing(key) : text;
	}

	/**
	 * @return the text for the key with the arguments formatted in; if there is none, the key in
	 * angle brackets followed by the arguments.
	 */
	public static String getText(String key, Object... args)
	{
		String text = lookup(key);
		if (text == null)
			return appendArguments(missing(key), args);
		// Without arguments MessageFormat is not applied, so doubled quotes and braces are
		// returned exactly as written.
		if (args == null || args.length == 0)
			return text;
		try
		{
			return MessageFormat.format(text, args);
		}
		catch (IllegalArgumentException e)
		{
			// A malformed pattern falls back to the raw text with the arguments appended, e.g.
			// "text: a, b".
			Debug.log.out("TextFactory.getText() - unable to format the text for " + key, e);
			return appendArguments(text, args);
		}
	}

	/**
	 * @return true if there is a text for the key.
	 */
	public static boolean isTextExists(String key)
	{
		// A missing bundle makes every key count as absent.
		return key != null && getBundle() != null && getBundle().containsKey(key);
	}

	/**
	 * @return the key and arguments as a text that is looked up when it is shown, so it can be
	 * stored and shown later.
	 */
	public static TranslatableText getTranslatableText(String key, Serializable... args)
	{
		return new TranslatableText(key, args);
	}

	private static String lookup(String key)
	{
		if (isTextExists(key))
			return getBundle().getString(key);
		// Every failed lookup is logged, including those made through getText.
		Debug.log.out("TextFactory - no text for the key \"" + key + "\"");
		return null;
	}

	private static String missing(String key)
	{
		return "<" + key + ">";
	}

	private static String appendArguments(String text, Object[] args)
	{
		if (args == null || args.length == 0)
			return text;
		StringBuilder buffer = new StringBuilder(text);
		for (int i = 0; i < args.length; i++)
			buffer.append(i == 0 ? ": " : ", ").append(args[i]);
		return buffer.toString();
	}

	private static synchronized ResourceBundle getBundle()
	{
		// A failed load is remembered, so it is tried and logged once rather than on every lookup.
		if (_bundle == null && !_bundle_missing)
		{
			try
			{
				_bundle = ResourceBundle.getBundle(BUNDLE_NAME);
			}
			catch (MissingResourceException e)
			{
				_bundle_missing = true;
				Debug.log.out("TextFactory - unable to load the texts " + BUNDLE_NAME, e);
			}
		}
		return _bundle;
	}

	private static final String BUNDLE_NAME = "com.aldelix.util.TextFactory";
	private static ResourceBundle _bundle = null;
	private static boolean _bundle_missing = false;
}
