package com.aldelix.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Templates describing a step or condition, as TextFactory gives them: text with placeholders
 * {0}, {1}, ... for the values, each of which may carry a label after a colon, as in
 * "Click {0:element}". format fills in the values; getTitleString gives the template's title, the
 * text with each placeholder replaced by its label ("Click element"), which names the kind of
 * step in lists.
 */
public class TranslatableTemplate
{
	private TranslatableTemplate()
	{
	}

	/**
	 * @return the template with the placeholder {n} (or {n:label}) replaced by the n-th value; a
	 * placeholder without a value shows its label.
	 */
	public static String format(String template, Object... args)
	{
		Matcher matcher = PLACEHOLDER.matcher(template);
		StringBuffer result = new StringBuffer(template.length() + 32);
		while (matcher.find())
		{
			// A label cannot contain "}", because the pattern ends the placeholder at the first
			// closing brace.
			int index = Integer.parseInt(matcher.group(1));
			String replacement;
			// Arguments beyond the template's placeholders are ignored. A null args array shows
			// labels for every placeholder.
			if (args != null && index < args.length)
				replacement = String.valueOf(args[index]);
			else
				replacement = matcher.group(2) != null ? matcher.group(2) : "";
			// quoteReplacement stops "$" and "\" in values from being read as group references by
			// appendReplacement.
			matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	/**
	 * @return the template with each placeholder replaced by its label (one without a label is
	 * left out).
	 */
	public static String getTitleString(String template)
	{
		Matcher matcher = PLACEHOLDER.matcher(template);
		StringBuffer result = new StringBuffer(template.length());
		while (matcher.find())
		{
			String label = matcher.group(2) != null ? matcher.group(2) : "";
			matcher.appendReplacement(result, Matcher.quoteReplacement(label));
		}
		matcher.appendTail(result);
		// "Click {0} on {1:page}" becomes "Click  on page" here, and collapse turns that into
		// "Click on page".
		return collapse(result.toString());
	}

	/**
	 * Removes the doubled and trailing spaces a left-out placeholder leaves behind.
	 */
	private static String collapse(String text)
	{
		// "Open ({0})" becomes "Open ()" and then "Open". format does not collapse; only titles
		// do.
		return text.replaceAll(" {2,}", " ").replace(" )", ")").replace("( ", "(").replace("()", "").trim();
	}

	/**
	 * {n} or {n:label}
	 */
	private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\d+)(?::([^}]*))?\\}");
}
