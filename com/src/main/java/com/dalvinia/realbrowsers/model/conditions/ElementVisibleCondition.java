/*
 * Checks an already located element and reports true when its WebElement is displayed, with a
 * message chosen by the outcome; locating, retries and inversion come from ElementCondition.
 */
package com.dalvinia.realbrowsers.model.conditions;

import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.elements.DOMElement;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;

/**
 * Condition that checks whether the element is visible.
 */
public class ElementVisibleCondition extends ElementCondition {

  public ElementVisibleCondition(ElementLocator locator) {
    super(locator);
  }
  
  @Override
  protected ConditionEvaluationResult evaluateElementCondition(SteppedTestcaseExecutionContext context, DOMElement element) {
    boolean visible = element.getWebElement().isDisplayed();
    String text;
    
    if (visible) {
      // Both message keys receive the DOMElement itself as their argument, and the inverted case
      // reuses these same texts.
      text = TextFactory.getText("ElementVisibleCondition.true.message", element);
    }
    else {
      text = TextFactory.getText("ElementVisibleCondition.false.message", element);
    }
    
    return new ConditionEvaluationResult(visible, text);
  }
  

  private static final long serialVersionUID = -3429937284136204242L;
  
}
