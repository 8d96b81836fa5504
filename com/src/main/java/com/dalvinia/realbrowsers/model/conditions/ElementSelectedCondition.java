/*
 * Checks an already located element and reports true when its WebElement is selected, with a
 * message chosen by the outcome; locating, retries and inversion come from ElementCondition.
 */
package com.dalvinia.realbrowsers.model.conditions;

import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.elements.DOMElement;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;

/**
 * Condition that checks whether the element is selected.
 */
public class ElementSelectedCondition extends ElementCondition {

  public ElementSelectedCondition(final ElementLocator locator) {
    super(locator);
  }

  @Override
  protected ConditionEvaluationResult evaluateElementCondition(SteppedTestcaseExecutionContext context, DOMElement element) {
    boolean selected = element.getWebElement().isSelected();
    String text;
    
    if (selected) {
      // Both message keys receive the DOMElement itself as their argument, and the inverted case
      // reuses these same texts.
      text = TextFactory.getText("ElementSelectedCondition.true.message", element);
    }
    else {
      text = TextFactory.getText("ElementSelectedCondition.false.message", element);
    }
    
    return new ConditionEvaluationResult(selected, text);
  }

  private static final long serialVersionUID = -6160591989392586683L;

}
