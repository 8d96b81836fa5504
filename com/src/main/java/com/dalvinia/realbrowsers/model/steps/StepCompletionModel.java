/*
 * Pairs a StepCompletionMode with an optional Condition and acts as a Condition itself. Instances
 * come only from the manual and none factories and never change afterwards. Evaluation treats
 * NONE, and MANUAL without a condition, as satisfied through ConstantCondition.TRUE; MANUAL with a
 * condition delegates to that condition. The CONDITION selector lets editing code view a model as
 * its inner condition and wrap an edited condition back into a model.
 */
package com.dalvinia.realbrowsers.model.steps;

import com.dalvinia.realbrowsers.model.conditions.Condition;
import com.dalvinia.realbrowsers.model.conditions.ConditionEvaluationResult;
import com.dalvinia.realbrowsers.model.conditions.ConstantCondition;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.util.modification_listeners.Selector;

public class StepCompletionModel implements Condition {
  private StepCompletionModel (StepCompletionMode mode, Condition cond) {
    _mode = mode;
    _condition = cond;
  }

  public StepCompletionMode getMode () {
    return _mode;
  }

  public Condition getCondition () {
    return _condition;
  }

  @Override
  public ConditionEvaluationResult evaluate(SteppedTestcaseExecutionContext context)
          throws TestcaseFailure, InterruptedException {
    switch(_mode) {
      case NONE:
        return ConstantCondition.TRUE.evaluate(context);

      case MANUAL:
        if (_condition != null)
          return _condition.evaluate(context);
        else
          return ConstantCondition.TRUE.evaluate(context);

      default: throw new UnsupportedOperationException("unreachable code");
    }
  }

  @Override
  public boolean isInverted () {
    // Inversion is not supported: isInverted is always false and setInverted throws.
    return false;
  }

  @Override
  public void setInverted (boolean flag) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getDescription () {
    // Uses the condition's description when a condition is set; otherwise it uses the mode's enum
    // name, such as "NONE".
    if (_condition != null)
      return _condition.getDescription();
    else
      return _mode.toString();
  }

  public static StepCompletionModel manual (Condition cond) {
    return new StepCompletionModel(StepCompletionMode.MANUAL, cond);
  }

  public static StepCompletionModel none () {
    return new StepCompletionModel(StepCompletionMode.NONE, null);
  }

  @Override
  public String toString () {
    return "StepCompletionModel { _mode=" + _mode + "; _condition = " + _condition + "}";
  }

  /**
   * get returns the inner condition for MANUAL and the model itself otherwise. set ignores the old
   * model: it returns value unchanged if value is already a model, and otherwise returns
   * manual(value). For example, set(any, none()) yields that NONE model.
   */
  public static final Selector<StepCompletionModel, Condition> CONDITION = new Selector<StepCompletionModel, Condition>() {
    @Override
    public Condition get (StepCompletionModel model) {
      if (model._mode == StepCompletionMode.MANUAL)
        return model.getCondition();
      else
        return model;
    }

    @Override
    public StepCompletionModel set (StepCompletionModel model, Condition value) {
      if (value instanceof StepCompletionModel)
        return (StepCompletionModel)value;
      else
        return StepCompletionModel.manual(value);
    }
  };

  private final StepCompletionMode _mode;
  private final Condition _condition;
}
