/*
 * Two conditions with a fixed answer: TRUE evaluates true and FALSE evaluates false, and each is
 * described by its constant name.
 */
package com.dalvinia.realbrowsers.model.conditions;

import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;

import java.io.Serializable;

/**
 * Condition that just returns a constant result.
 */
public enum ConstantCondition implements Condition, Serializable {
  TRUE, FALSE;

  @Override
  public ConditionEvaluationResult evaluate(SteppedTestcaseExecutionContext context) throws TestcaseFailure, InterruptedException {
    return new ConditionEvaluationResult(this == TRUE, getDescription());
  }

  @Override
  public boolean isInverted() {
    // FALSE reports itself as inverted; the flag cannot change, because setInverted throws on
    // every call.
    return this == FALSE;
  }

  @Override
  public void setInverted(boolean b) { // constants cannot be inverted
    throw new UnsupportedOperationException();
  }

  @Override
  public String getDescription() {
    return toString();
  }

}
