package com.dalvinia.realbrowsers.model.verifiers;

import com.dalvinia.realbrowsers.model.elements.DOMElement;
import com.dalvinia.realbrowsers.model.exceptions.ElementLocatorFailure;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.locators.ElementLocators;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;

/**
 * With _visible true (the default) the element must be found and displayed; with false, a hidden
 * or missing element passes.
 */
public class VisibleVerifier extends BaseElementVerifier
{
	public VisibleVerifier( String fail_msg_, ElementLocator locator_ )
	{
		super( fail_msg_, locator_ );
	}

	public VisibleVerifier( String fail_msg, ElementLocator locator,
			boolean should_be_present_ )
	{
		super( fail_msg, locator );
		_visible = should_be_present_;
	}

	@Override
	public boolean verify( SteppedTestcaseExecutionContext context_)
			throws TestcaseFailure
	{
		try
		{
			DOMElement dom_elem = ElementLocators.locate(_locator,context_);
			// Don't add extra checks to this method, such as checking that dom_elem == null,
			// because these checks are meant to be covered by the locate() call before this.
			
			if( _visible )
			{
				return dom_elem.getWebElement().isDisplayed();
			}
			return !dom_elem.getWebElement().isDisplayed();
		}
		catch( ElementLocatorFailure e_ )
		{
			// A missing element counts as not visible, so it passes only when invisibility was
			// expected.
			return !_visible;
		}
	}

	private boolean _visible = true;
}
