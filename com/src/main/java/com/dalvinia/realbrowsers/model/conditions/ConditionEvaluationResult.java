package com.dalvinia.realbrowsers.model.conditions;

/**
 * Immutable outcome of one evaluation: the truth value plus a message for the user.
 */
public class ConditionEvaluationResult {
  
  public ConditionEvaluationResult(boolean state, String description) {
    _state = state;
    _description = description;
  }
  
  /** @return true if condition evaluates to true. */
  public boolean isTrue() {
    return _state;
  }
  
  /** @return description of evaluation result */
  public String getDescription() {
    return _description;
  }
  
  private boolean _state;
  private String _description;

} // class ConditionEvaluationResult
