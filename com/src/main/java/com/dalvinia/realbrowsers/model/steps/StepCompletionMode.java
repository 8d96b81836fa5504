package com.dalvinia.realbrowsers.model.steps;

/**
 *  <p>Specifies how a {@link Step} determines that it has completed.
 */
public enum StepCompletionMode {
  /**
   * <p>No completion condition.
   */
  NONE,

  /**
   * <p>A completion condition governs the current {@link Step} instance's
   * "completed" state.
   */
  MANUAL,

  /**
   * <p>Waits until the element located in the next step is clickable.
   *
   * @deprecated Converted to {@link #MANUAL} when a step is deserialized.
   */
  @Deprecated
  AUTO;
}
