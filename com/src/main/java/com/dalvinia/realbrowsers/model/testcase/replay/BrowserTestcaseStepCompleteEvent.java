/*
 * Marks the end of one step's execution with its outcome, optionally carrying the failure behind
 * it. The step facade reads the newest such event for a step to decide whether its latest run
 * failed before looking up that step's error.
 */
package com.dalvinia.realbrowsers.model.testcase.replay;

import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.steps.Step;

public class BrowserTestcaseStepCompleteEvent extends BrowserTestcaseStepEvent {
  public BrowserTestcaseStepCompleteEvent(Step step, CompletionStatus status) {
    super(BrowserTestcaseStepEventType.Finish, step);
    _status = status;
  }

  /**
   * Passing a failure always sets the status to Failure.
   */
  public BrowserTestcaseStepCompleteEvent(Step step, TestcaseFailure failure) {
    super(BrowserTestcaseStepEventType.Finish, step);
    _status = CompletionStatus.Failure;
    _failure = failure;
  }

  public enum CompletionStatus {
    Success,
    Failure,
    Interrupted
  }

  public CompletionStatus getStatus() {
    return _status;
  }

  public TestcaseFailure getFailure() {
    return _failure;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getBaseMessage() {
    String msg = "";
    // Only a Failure that has an attached failure contributes its message; any other case passes
    // an empty string, so Success gets its own text with an empty argument.
    if (_status.equals(CompletionStatus.Failure) && _failure != null) {
      msg = _failure.getMessage();
    }
    return TextFactory.getText("BrowserTestcaseStepCompleteEvent.message." + _status.name(), new Object[]{msg});
  }

  private CompletionStatus _status;
  private TestcaseFailure _failure;
  private static final long serialVersionUID = 3685194745932150689L;
}
