package com.dalvinia.realbrowsers.model.conditions;

import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;

/**
 * Condition encapsulates the logic a step waits for
 */
public interface Condition {

  /**
   * Returns a description of the condition
   * <p/>
   * @return string describing the condition
   */
  String getDescription();

  /**
   * Inversion now lives in the condition types. See ElementConditionDescriptor, which pairs each
   * type with an inverted flag.
   */
  @Deprecated
  boolean isInverted();
  @Deprecated
  void setInverted(boolean inverted);
  
  /**
   * May block or sleep while evaluating, hence InterruptedException.
   */
  ConditionEvaluationResult evaluate(SteppedTestcaseExecutionContext context) throws TestcaseFailure, InterruptedException;
  
} // interface Condition
