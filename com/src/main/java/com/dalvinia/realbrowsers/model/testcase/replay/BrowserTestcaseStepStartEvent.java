/*
 * Marks a step starting and keeps the step's description as it was at construction, so the display
 * text does not depend on later lookups of the step.
 */
package com.dalvinia.realbrowsers.model.testcase.replay;

import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.steps.Step;

public class BrowserTestcaseStepStartEvent extends BrowserTestcaseStepEvent {
  public BrowserTestcaseStepStartEvent(Step step) {
    super(BrowserTestcaseStepEventType.Start, step);
    // Captured here because the base class keeps only the step ID.
    _step_description = step.getDescription();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getBaseMessage() {
    return TextFactory.getText("BrowserTestcaseStepStartEvent.message", new Object[]{_step_description});
  }

  private final String _step_description;
  private static final long serialVersionUID = 4492152669370433710L;
}
