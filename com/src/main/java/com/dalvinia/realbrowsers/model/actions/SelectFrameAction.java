/*
 * Browser step that moves the WebDriver's focus into the frame or iframe element given by its
 * locator, so later steps act on that frame's document until another frame or the default content
 * is selected.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.TranslatableTemplate;
import com.dalvinia.realbrowsers.model.elements.DOMElement;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.locators.ElementIdLocator;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.util.StringUtils;

import org.openqa.selenium.WebElement;

public class SelectFrameAction extends ElementAction
{
    public SelectFrameAction()
    {
        // A no-argument instance is built around ElementIdLocator's example locator.
        this(ElementIdLocator.createExampleLocator());
    }
    
    public SelectFrameAction(ElementLocator locator)
    {
        super(locator);
    }
    
    protected void performAction(DOMElement element, SteppedTestcaseExecutionContext context) throws TestcaseFailure
    {
        WebElement webElement = element.getWebElement();
        // Switching by WebElement rather than by name or index targets exactly the element that
        // was located.
        context.getBrowserInstance().getDriver().switchTo().frame(webElement);
    }
    
    public String toString()
    {
        return TranslatableTemplate.format(StepDescriptor.SELECT_FRAME.getTranslatableTemplate(),
                new Object[]{StringUtils.limit(getLocator().toString(), 80)});
    }

    private static final long serialVersionUID = 2157407233329847481L;
}
