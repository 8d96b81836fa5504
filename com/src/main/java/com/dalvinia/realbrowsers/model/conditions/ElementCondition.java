/*
 * Evaluates an element-based condition in three steps: it finds the element through its
 * ElementLocator, hands it to the subclass's evaluateElementCondition, and then inverts the
 * outcome if the flag is set. Failing to locate the element counts as a false result, not an
 * error, and a stale element triggers a short retry. getDescription builds a text key from the
 * concrete class name and the inverted flag. The two static Selectors give generic get/set access
 * to a step condition's inverted flag and to a condition's locator.
 */
package com.dalvinia.realbrowsers.model.conditions;

import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.elements.DOMElement;
import com.dalvinia.realbrowsers.model.exceptions.ElementLocatorFailure;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.locators.ElementLocators;
import com.dalvinia.realbrowsers.model.steps.StepCompletionModel;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.util.modification_listeners.Selector;

import java.io.Serializable;

import org.openqa.selenium.StaleElementReferenceException;

/**
 * Base class for conditions that evaluates a given locator against DOM and checks the result.
 */
public abstract class ElementCondition implements Condition, Serializable {

  /** The way to locate element in DOM */
  protected ElementLocator _locator;

  /**
   * A null locator is rejected here because evaluate and getDescription use it without checks;
   * setLocator does not repeat this check.
   */
  public ElementCondition(ElementLocator locator) {
    if (locator == null) {
      throw new NullPointerException();
    }
    _locator = locator;
  }

  public void setLocator(ElementLocator locator) {
    _locator = locator;
  }

  public ElementLocator getLocator() {
    return _locator;
  }
  
  @Override
  public boolean isInverted() {
    return _invert;
  }
  
  @Override
  public void setInverted(boolean invert) {
    _invert = invert;
  }

  @Override
  public ConditionEvaluationResult evaluate(SteppedTestcaseExecutionContext context) throws TestcaseFailure, InterruptedException {
    ConditionEvaluationResult evaluationResult = null;
    SteppedTestcaseExecutionContext contextToEvaluate = context;
    
    boolean recheckNeeded;
    int staleAttempts = 0;

    // retry a few times if the element goes stale while being evaluated
    do {
      recheckNeeded = false;
      try {
        DOMElement element = ElementLocators.locate(_locator, contextToEvaluate);
        evaluationResult = evaluateElementCondition(contextToEvaluate, element);
      }
      catch (ElementLocatorFailure ex) {
        // A locator failure becomes a false result that carries the failure message, so inversion
        // can turn it into true: an inverted exists condition on a missing element evaluates true.
        evaluationResult = new ConditionEvaluationResult(false, ex.getMessage());
      }
      catch (StaleElementReferenceException ex) {
        recheckNeeded = true;
        ++staleAttempts;
        Thread.sleep(100L);
      }
    } while (recheckNeeded && staleAttempts < 3);
    
    if (evaluationResult == null) {
      throw new TestcaseFailure("Unable to evaluate condition because the element changed too many times.");
    }
    else if (_invert) {
      // Inversion flips only the state and keeps the subclass's description text.
      return new ConditionEvaluationResult(!evaluationResult.isTrue(), evaluationResult.getDescription());
    }
    else {
      return evaluationResult;
    }
  }

  @Override
  public String getDescription() {
    // For example, an inverted ElementVisibleCondition looks up
    // ElementVisibleCondition.inverted.description, with the locator's description (requested with
    // a null context) as the argument.
    StringBuilder builder = new StringBuilder(getClass().getSimpleName());
    if (isInverted()) {
      builder.append(".inverted");
    }
    builder.append(".description");
    return TextFactory.getText(builder.toString(), _locator.getDescription(null));
  }

  /**
   * Actually evaluate the condition
   * @param context - execution context
   * @param element - the element to evaluate condition against
   * @return ConditionEvaluationResult
   */
  protected abstract ConditionEvaluationResult evaluateElementCondition(SteppedTestcaseExecutionContext context, DOMElement element);
  
  private boolean _invert = false;

  private static final long serialVersionUID = -3219340616896026845L;
  
  /**
   * Reads and writes the inverted flag of the condition held by a StepCompletionModel; set changes
   * that condition in place and returns the same model.
   */
  public static final Selector<StepCompletionModel, Boolean> IS_INVERTED = new Selector<StepCompletionModel, Boolean>() {
    @Override
    public Boolean get(StepCompletionModel subject) {
      return subject.getCondition().isInverted();
    }

    @Override
    public StepCompletionModel set(StepCompletionModel subject, Boolean value) {
      subject.getCondition().setInverted(value);
      return subject;
    }
  };
  
  public static final Selector<ElementCondition, ElementLocator> LOCATOR = new Selector<ElementCondition, ElementLocator>() {

    @Override
    public ElementLocator get(ElementCondition subject) {
      if (!(subject instanceof ElementCondition)) {
        throw new IllegalArgumentException("This works for ElementLocators only.");
      }
      return subject.getLocator();
    }

    @Override
    public ElementCondition set(ElementCondition subject, ElementLocator value) {
      if (!(subject instanceof ElementCondition)) {
        throw new IllegalArgumentException("This works for ElementConditions only.");
      }
      subject.setLocator(value);
      return subject;
    }

  };

}
