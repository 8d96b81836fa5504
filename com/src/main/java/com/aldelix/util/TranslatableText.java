package com.aldelix.util;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.List;

/**
 * A text kept as its TextFactory key and arguments, so it is looked up only when shown (by
 * toString) and can be stored with the objects it names. A key that TextFactory does not know is
 * itself used as the text (with {0}, {1}, ... for the arguments), so a name written directly, for
 * example in a template file, works too.
 */
public class TranslatableText implements Serializable
{
	public TranslatableText(String key, Serializable... args)
	{
		_key = key;
		// The array is cloned, so later changes to the caller's array do not alter this text.
		_args = args == null ? NO_ARGS : args.clone();
	}

	/**
	 * Reads a text written as its key (or as the text itself) without arguments.
	 */
	public static TranslatableText parse(String text)
	{
		return new TranslatableText(text.trim());
	}

	/**
	 * @return the same text with the given values added after its arguments; values that cannot
	 * be stored are kept as their string form.
	 */
	public TranslatableText params(List<?> values)
	{
		Serializable[] args = new Serializable[_args.length + values.size()];
		System.arraycopy(_args, 0, args, 0, _args.length);
		for (int i = 0; i < values.size(); i++)
		{
			Object value = values.get(i);
			// Null values stay null. Values that cannot be serialized are stored as their string
			// form at this point, not when the text is shown.
			args[_args.length + i] = (value == null || value instanceof Serializable) ? (Serializable) value : value.toString();
		}
		return new TranslatableText(_key, args);
	}

	@Override
	public String toString()
	{
		// A known key is formatted by TextFactory, with its own fallback when the pattern is
		// malformed.
		if (TextFactory.isTextExists(_key))
			return TextFactory.getText(_key, (Object[]) _args);
		// Without arguments an unknown key is shown exactly as written, and its quotes and braces
		// are not interpreted.
		if (_args.length == 0)
			return _key;
		try
		{
			return MessageFormat.format(_key, (Object[]) _args);
		}
		catch (IllegalArgumentException e)
		{
			// A key that is not a valid MessageFormat pattern is shown as written, without its
			// arguments.
			return _key;
		}
	}

	private static final Serializable[] NO_ARGS = new Serializable[0];

	private final String _key;
	private final Serializable[] _args;

	private static final long serialVersionUID = 1L;
}
