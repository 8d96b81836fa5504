/*
 * Searches the raw page source for a substring. It passes on presence by default, or on absence
 * when error_if_present_ is true.
 */
package com.dalvinia.realbrowsers.model.verifiers;

import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;

public class TextInPageSourceVerifier extends BaseVerifier
{

	public TextInPageSourceVerifier( String fail_msg_, String text_ )
	{
		super( fail_msg_ );
		_text = text_;
		_error_if_present = false;
	}
	
	public TextInPageSourceVerifier( String fail_msg_, String text_, boolean error_if_present_ )
	{
		super( fail_msg_ );
		_text = text_;
		_error_if_present = error_if_present_;
	}

	@Override
	public boolean verify(SteppedTestcaseExecutionContext context_)
			throws TestcaseFailure
	{
		// contains() is case-sensitive and matches markup as well as visible text, so a string
		// inside a tag or a script also counts.
		boolean is_present = context_.getBrowserInstance().getDriver().getPageSource().contains(_text);
		if( _error_if_present )
		{
			return !is_present;
		}
		return is_present;
	}
	
	String _text;
	boolean _error_if_present;
}
