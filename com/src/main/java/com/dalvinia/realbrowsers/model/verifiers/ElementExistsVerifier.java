/*
 * Checks whether a located element exists. It passes when the element is found, or, when
 * should_be_present_ is false, when it is not found.
 */
package com.dalvinia.realbrowsers.model.verifiers;

import com.dalvinia.realbrowsers.model.exceptions.ElementLocatorFailure;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.locators.ElementLocators;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;

public class ElementExistsVerifier extends BaseElementVerifier
{
	/**
	 * This two-argument form keeps the field default, so presence is expected.
	 */
	public ElementExistsVerifier( String fail_msg_, ElementLocator locator_ )
	{
		super( fail_msg_, locator_ );
	}

	public ElementExistsVerifier( String fail_msg, ElementLocator locator,
			boolean should_be_present_ )
	{
		super( fail_msg, locator );
		_is_present = should_be_present_;
	}

	@Override
	public boolean verify( SteppedTestcaseExecutionContext context_)
			throws TestcaseFailure
	{
		try
		{
			// locate() throws if the element cannot be found
			ElementLocators.locate(_locator,context_);
			
			// The element was found, so the check passes only when presence was expected.
			return _is_present;
		}
		catch( ElementLocatorFailure e_ )
		{
			// A missing element inverts the result, so the check passes only when absence was
			// expected.
			return !_is_present;
		}
	}

	private boolean _is_present = true;
}
