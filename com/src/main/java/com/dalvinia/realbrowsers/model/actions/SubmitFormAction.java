/*
 * Submits the form that contains the element found by the inherited locator, calling Selenium's
 * WebElement.submit() on it. Selenium's NoSuchElementException is rethrown as a SubmitFormFailure
 * that names the locator.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.elements.DOMElement;
import com.dalvinia.realbrowsers.model.exceptions.SubmitFormFailure;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;

import org.openqa.selenium.NoSuchElementException;

/**
 * Submits the form containing the located element.
 */
public class SubmitFormAction extends ElementAction {
    private static final long serialVersionUID = -6279377699194824300L;

    public SubmitFormAction(ElementLocator locator) {
        super(locator);
    }

    @Override
    protected void performAction(DOMElement element, SteppedTestcaseExecutionContext context) throws TestcaseFailure {
        try {
            element.getWebElement().submit();
        } catch (NoSuchElementException e) {
            throw new SubmitFormFailure("Element " + getLocator() + " is not in a form.", e);
        }
    }

    @Override
    public String toString() {
        // The text is built from a message key with the locator as its argument, so the
        // description changes with the target element.
        return TextFactory.getText("SubmitFormAction.event", getLocator());
    }
}
