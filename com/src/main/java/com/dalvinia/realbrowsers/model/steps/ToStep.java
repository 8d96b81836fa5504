/*
 * Gives access to a Step and the child steps below it.
 */
package com.dalvinia.realbrowsers.model.steps;

import java.util.List;

public interface ToStep extends ToStepID {
  public Step toStep();
  public List<? extends ToStep> getChildSteps();
}
