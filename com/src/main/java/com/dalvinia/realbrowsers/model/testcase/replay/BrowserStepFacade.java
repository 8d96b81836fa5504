package com.dalvinia.realbrowsers.model.testcase.replay;

import com.aldelix.util.Error;
import com.dalvinia.datamodel.goals.DurationGoal;
import com.dalvinia.realbrowsers.model.actions.BrowserAction;
import com.dalvinia.realbrowsers.model.exceptions.BrowserStepError;
import com.dalvinia.realbrowsers.model.steps.ScreenShot;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.steps.StepID;
import com.dalvinia.realbrowsers.model.steps.ToStep;

import java.util.ArrayList;
import java.util.List;

/**
 * Facade class intended to show everything needed to interact with a particular step in a testcase replay.  Wraps the replay Step, aggregating a lot of useful
 * functionality and providing links to associated objects in the testcase replay.
 *
 */
public class BrowserStepFacade implements ToStep {
  /**
   * Holds only the step ID and the parent, so the Step is looked up again on each call; if the
   * step is removed from the testcase, toStep() throws.
   */
  BrowserStepFacade(ToStep step_replay, BrowserTestcaseFacade facade) {
    _reference_step_id = step_replay.toStep().toStepID();
    _parent = facade;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof BrowserStepFacade)) {
      return false;
    }
    BrowserStepFacade other = (BrowserStepFacade) obj;
    // Two facades are equal when they name the same step ID, whichever testcase facade they came
    // from.
    return _reference_step_id.equals(other._reference_step_id);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode() {
    return _reference_step_id.hashCode();
  }

  /**
   * Return an Error object (if one exists) corresponding to the last replay of this step.
   *
   * @return the most recent error recorded for this step, or null if the last completion of the step was not a failure or no error was found.
   */
  public Error getErrorForLastExecution() {
    if (_parent.getReplay() == null) {
      return null;
    }

    // Walks the log from newest to oldest, so the first completion event found for this step is
    // its last completion.
    List<BrowserTestcaseEvent> all_executions = _parent.getReplay().getTestcaseLog().getEvents();
    for (int event_index = all_executions.size() - 1; event_index >= 0; event_index--) {
      BrowserTestcaseEvent executionLogEntry = all_executions.get(event_index);

      // we ignore events that don't pertain to this step
      if ((!(executionLogEntry instanceof BrowserTestcaseStepCompleteEvent)) ||
              (!((BrowserTestcaseStepEvent) executionLogEntry).getStepId().equals(toStep().toStepID()))) {
        continue;
      }

      // if the last execution of this step (i.e. the last time the step completed) was successful, we got no errors
      if (!((BrowserTestcaseStepCompleteEvent) executionLogEntry).getStatus().equals(BrowserTestcaseStepCompleteEvent.CompletionStatus.Failure)) {
        // A Success or Interrupted last completion means there is no error to report, even if
        // older errors for this step are still recorded.
        return null;
      }

      // The last completion was a failure, so look up its error. If the step never completed, the
      // search below also runs and may return an older error.
      break;
    }

    // look for the latest error recorded for this step
    List<Error> all_errors = _parent.getReplay().getErrors();
    // Scans from newest to oldest, so the most recent BrowserStepError for this step wins.
    for (int error_index = all_errors.size() - 1; error_index >= 0; error_index--) {
      Error error = all_errors.get(error_index);
      if ((error instanceof BrowserStepError) && ((BrowserStepError) error).getStepId().equals(_reference_step_id)) {
        return error;
      }
    }

    return null;
  }

  /**
   * Returns the most recent screenshot taken for this step in the last replay.
   *
   * @return the latest screenshot of this step, or null if there is none.
   */
  public ScreenShot getLastScreenshot() {
    BrowserTestcaseExecutionLog events;

    if (_parent.getReplay() == null) {
      return null;
    }

    events = _parent.getReplay().getTestcaseLog();

    List<BrowserTestcaseEvent> all_executions = events.getEvents();
    // Newest first, so a step that took several screenshots yields the latest one.
    for (int i = all_executions.size() - 1; i >= 0; i--) {
      BrowserTestcaseEvent executionEventLogEntry = all_executions.get(i);
      if ((executionEventLogEntry instanceof BrowserTestcaseStepScreenshotEvent) && ((BrowserTestcaseStepScreenshotEvent) executionEventLogEntry).getStepId().equals(toStep().toStepID())) {
        return ((BrowserTestcaseStepScreenshotEvent) executionEventLogEntry).getScreenshot();
      }
    }

    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Step toStep() {
    // Resolves the stored ID against the current reference testcase each time, so edits to the
    // testcase show up here.
    Step step = _parent.getReferenceTestcase().getStep(_reference_step_id);
    if (step == null) {
      // A missing step is treated as a broken facade and fails loudly rather than returning null.
      throw new NullPointerException("Step is missing.");
    }
    return step;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public StepID toStepID() {
    return _reference_step_id;
  }

  /**
   * Returns an action associated with the replay step.
   *
   * @return BrowserAction (null if the step is not a SingleActionStep).
   */
  public BrowserAction getBrowserAction() {
    BrowserAction action = null;
    Step step = toStep();
    if (step instanceof SingleActionStep) {
      action = ((SingleActionStep) step).getAction();
    }
    return action;
  }

  /**
   * Returns the BrowserTestcaseFacade to which this step replay belongs.
   *
   * @return BrowserTestcaseFacade to which this step replay belongs.
   */
  public BrowserTestcaseFacade getParent() {
    return _parent;
  }

  /**
   * Returns the duration of the replay step step in milliseconds. The method uses data from the corresponding testcase step.
   *
   * @return Returns the duration in <b>milliseconds</b> of the replay step as defined for the corresponding testcase step.
   */
  public Long getDuration() {
    return toStep().getDuration();
  }

  /**
   * Returns the duration goal of the replay step.
   *
   * @return Returns the duration goal of the replay step.
   */
  public DurationGoal getDurationGoal() {
    return getParent().toSteppedTestcase().getDurationGoal(toStep());
  }

  /**
   * @return true if replay thread is currently executing this step
   */
  public boolean isReplaying() {
    // Uses equals(), which compares step IDs, so a fresh facade from getCurrentlyReplayingStep()
    // still matches.
    return this.equals(getParent().getCurrentlyReplayingStep());
  }

  public boolean isBreakpoint() {
    return toStep().isBreakpoint();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<BrowserStepFacade> getChildSteps() {
    List<Step> child_steps = toStep().getChildSteps();
    List<BrowserStepFacade> step_replays = new ArrayList<BrowserStepFacade>();
    // Builds new facades directly, without the membership check that find() does.
    for (Step step : child_steps) {
      step_replays.add(new BrowserStepFacade(step, _parent));
    }
    return step_replays;
  }

  public boolean exists() {
    return _parent.contains(this);
  }

  private StepID _reference_step_id;
  private BrowserTestcaseFacade _parent;

}
