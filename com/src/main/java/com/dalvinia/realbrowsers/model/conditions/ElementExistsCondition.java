/*
 * Gives a true result for any element that ElementCondition managed to locate; a missing element
 * never reaches this code and appears as the base class's false locator-failure result.
 */
package com.dalvinia.realbrowsers.model.conditions;

import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.elements.DOMElement;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;

/**
 * Condition that checks whether the located element exists.
 */
public class ElementExistsCondition extends ElementCondition {

   public ElementExistsCondition(ElementLocator locator) {
      super(locator);
   }

   @Override
   protected ConditionEvaluationResult evaluateElementCondition(SteppedTestcaseExecutionContext context, DOMElement element) {
     // The message takes the element's locator description as its argument, not the element
     // itself.
     return new ConditionEvaluationResult(true, TextFactory.getText("ElementExistsCondition.message", element.getLocatorDescription()));
   }

   private static final long serialVersionUID = 3762978513677940740L;

}
