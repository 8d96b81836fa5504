/*
 * Anything that can produce a StepID, used for id lookups.
 */
package com.dalvinia.realbrowsers.model.steps;

public interface ToStepID {
  public StepID toStepID();
}
