/*
 * Base for events tied to one step: it keeps only the step's ID rather than the step itself and
 * picks its display text from the step event type.
 */
package com.dalvinia.realbrowsers.model.testcase.replay;

import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.steps.StepID;

public class BrowserTestcaseStepEvent extends BrowserTestcaseEvent {
  public BrowserTestcaseStepEvent(BrowserTestcaseStepEventType type, Step step) {
    // Every step-level event shares the StepEvent category; the finer kind is kept separately in
    // _event_type.
    super(BrowserTestcaseEventType.StepEvent);
    _event_type = type;
    _step_id = step.toStepID();
  }

  public StepID getStepId() {
    return _step_id;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String getBaseMessage() {
    return TextFactory.getText("BrowserTestcaseStepEvent." + _event_type.name());
  }

  private BrowserTestcaseStepEventType _event_type;
  private final StepID _step_id;
  private static final long serialVersionUID = 8324722411717022982L;
}
