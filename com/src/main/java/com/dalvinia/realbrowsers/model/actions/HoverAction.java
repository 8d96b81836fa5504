/*
 * Moves the mouse pointer over a located page element through a Selenium Actions chain, and
 * describes itself with the HOVER step template and the locator text. It is marked deprecated in
 * favour of MoveMouseAction, which performs the same pointer move.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.TranslatableTemplate;
import com.dalvinia.realbrowsers.model.elements.DOMElement;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.locators.ElementIdLocator;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.util.StringUtils;

import org.openqa.selenium.interactions.Actions;

@Deprecated /* Superceded by Mouse Move Action */
public class HoverAction extends ElementAction {
  
  /**
   * Starts with the example locator from ElementIdLocator.
   */
  public HoverAction() {
    this(ElementIdLocator.createExampleLocator());
  }
  
  public HoverAction(ElementLocator locator) {
    super(locator);
  }

  @Override
  protected void performAction(DOMElement element,
                               SteppedTestcaseExecutionContext context)
      throws TestcaseFailure {

      // The element arrives already as a DOMElement; build().perform() sends the single move to
      // the driver.
      new Actions(context.getBrowserInstance().getDriver()).moveToElement(element.getWebElement()).build().perform();
      
  }

  @Override
  public String toString() {
    return TranslatableTemplate.format(StepDescriptor.HOVER.getTranslatableTemplate(),
                                   StringUtils.limit(getLocator().toString(), 80));
  }

  private static final long serialVersionUID = 5122397855690338130L;

}
