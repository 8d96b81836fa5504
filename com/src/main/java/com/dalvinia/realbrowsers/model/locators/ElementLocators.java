/*
 * Single entry point that runs a locator against the current browser's driver as the search root
 * and makes every exception surface as TestcaseFailure.
 */
package com.dalvinia.realbrowsers.model.locators;

import com.dalvinia.realbrowsers.model.elements.DOMElement;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;

public class ElementLocators
{
    /**
     * Locates element in current browser instance, using provided
     * {@link ElementLocator} interface.
     *
     * @return located element
     *
     * @throws TestcaseFailure
     */
    public static DOMElement locate(
        ElementLocator locator,
        SteppedTestcaseExecutionContext ctx) throws TestcaseFailure
    {
        try {
            return locator.locate(ctx, ctx.getBrowserInstance().getDriver());
        }
        catch (TestcaseFailure ex)
        {
            // Rethrown unchanged so it is not wrapped a second time.
            throw ex;
        }
        catch (java.lang.Exception ex)
        {
            // Any other exception, such as a Selenium runtime error, is wrapped with a fixed
            // message.
            throw new TestcaseFailure("Locator failed in an unexpected way", ex);
        }
    }    

}
