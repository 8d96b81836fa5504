package com.dalvinia.net.http.validator.global;

import java.util.regex.Pattern;

/**
 * A regular expression with an enabled flag; StatusCodeValidationRule compiles only the enabled
 * ones and skips full URLs they match.
 */
public class IgnoredUrlPattern {
	

	/**
	 * Creates a new {@link IgnoredUrlPattern} with a <code>null</code>
	 * pattern input and enabled. {@link #setPatternInput(String)} should
	 * be invoked to ensure the pattern can be matched.
	 */
	public IgnoredUrlPattern() {}

	/**
	 * Creates a new enabled {@link IgnoredUrlPattern} from the given
	 * regular expression pattern.
	 * @param pat The regular expression that will be used to ignore HTTP
	 * or HTTPS URLs.
	 */
	public IgnoredUrlPattern(String pat) {
		// Unlike setPatternInput, a null pattern is accepted here; toPattern then fails until a
		// pattern is set.
		_pattern_input = pat;
	}
	
	public boolean getEnabled() {
		return _enabled;
	}
	public void setEnabled(boolean enabled) {
		_enabled = enabled;
	}
	
	/**
	 * Gets the regular expression used to determine if a URL is ignored
	 * for certain validation rules.
	 * @return The pattern input compiled by {@link #toPattern()}.
	 * @see #setPatternInput(String)
	 */
	public String getPatternInput() {
		return _pattern_input;
	}
	/**
	 * Sets the regular expression used to determine if a URL is ignored.
	 * @param pattern The regular expression pattern to match URLs against.
	 * @throws NullPointerException If <code>pattern</code> is null.
	 * @see #getPatternInput()
	 */
	public void setPatternInput(String pattern) {
		if(pattern==null)throw new NullPointerException();
		_pattern_input = pattern;
	}

	/**
	 * Compiles the pattern input into a {@link Pattern}.
	 * @return A {@link Pattern} compiled from {@link #getPatternInput()}.
	 * @see #setPatternInput(String)
	 */
	public Pattern toPattern() {
		// Compiles anew on every call and throws PatternSyntaxException for an invalid expression.
		return Pattern.compile(_pattern_input);
	}

	private boolean _enabled = true;
	
	private String _pattern_input;
}
