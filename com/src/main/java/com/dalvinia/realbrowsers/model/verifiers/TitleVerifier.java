package com.dalvinia.realbrowsers.model.verifiers;

import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;

/**
 * Passes when the page title contains _text anywhere; the match is case-sensitive.
 */
public class TitleVerifier extends BaseVerifier
{
	/**
	 * Verify that the title of the page contains a certain string
	 * @param fail_msg_
	 * @param text_
	 */
	public TitleVerifier( String fail_msg_, String text_ )
	{
		super( fail_msg_ );
		_text = text_;
	}

	@Override
	public boolean verify(SteppedTestcaseExecutionContext context_)
			throws TestcaseFailure
	{
		return context_.getBrowserInstance().getDriver().getTitle().contains(_text);
	}
	
	String _text;
}
