/*
 * Checks an already located element and counts it as clickable when its WebElement reports that it
 * is enabled; locating, retries and inversion are handled by ElementCondition.
 */
package com.dalvinia.realbrowsers.model.conditions;

import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.elements.DOMElement;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;

/**
 * Condition that checks whether the element is clickable.
 */
public class ElementClickableCondition extends ElementCondition {

  public ElementClickableCondition(ElementLocator locator) {
    super(locator);
  }

  @Override
  protected ConditionEvaluationResult evaluateElementCondition(SteppedTestcaseExecutionContext context, DOMElement element) {
    boolean clickable = element.getWebElement().isEnabled();
    String text;
    
    if (clickable) {
      // The message texts use the ElementEnabledCondition keys and take the DOMElement itself as
      // their argument.
      text = TextFactory.getText("ElementEnabledCondition.true.message", element);
    }
    else {
      text = TextFactory.getText("ElementEnabledCondition.false.message", element);
    }
    
    return new ConditionEvaluationResult(clickable, text);
  }

  private static final long serialVersionUID = -4810122928897266202L;

}
