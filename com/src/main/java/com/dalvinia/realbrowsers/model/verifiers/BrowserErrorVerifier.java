/*
 * Passes unless the current browser shows its own error page, which is detected differently for
 * each browser type; any other browser type always passes.
 */
package com.dalvinia.realbrowsers.model.verifiers;

import com.dalvinia.realbrowsers.model.browsers.BrowserInstance;
import com.dalvinia.realbrowsers.model.browsers.IEBrowserInstance;
import com.dalvinia.realbrowsers.model.browsers.firefox.FirefoxBrowserInstance;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;

import org.openqa.selenium.By;

public class BrowserErrorVerifier implements Verifier
{

	@Override
	public boolean verify( SteppedTestcaseExecutionContext context_)
			throws TestcaseFailure
	{
		BrowserInstance bi = context_.getBrowserInstance();
		if( bi instanceof IEBrowserInstance )
		{
			return !bi.getDriver().getCurrentUrl().startsWith("res://ieframe.dll/");
		}
		else if( bi instanceof FirefoxBrowserInstance )
		{
			// For Firefox, the check fails when any element with id errorPageContainer exists.
			// Selenium's findElements returns an empty list rather than throwing when nothing
			// matches.
			return bi.getDriver().findElements( By.id("errorPageContainer") ).isEmpty();
		}
		else
		{
			// Other browsers are not checked
			return true;
		}
	}

	@Override
	public String getFailureDescription()
	{
		return "Unexpected browser error";
	}

}
