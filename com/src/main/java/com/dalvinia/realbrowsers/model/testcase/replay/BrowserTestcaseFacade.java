package com.dalvinia.realbrowsers.model.testcase.replay;

import com.aldelix.util.Error;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.realbrowsers.model.SteppedBrowserVirtualUser;
import com.dalvinia.realbrowsers.model.exceptions.BrowserStepError;
import com.dalvinia.realbrowsers.model.steps.ScreenShot;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.steps.StepID;
import com.dalvinia.realbrowsers.model.steps.ToStep;
import com.dalvinia.realbrowsers.model.steps.ToStepID;
import com.dalvinia.realbrowsers.model.steps.ToSteppedTestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.trainer.playback.ITestcaseStep;
import com.dalvinia.trainer.playback.IVirtualUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Facade class intended to represent a view of the status of a replay of a stepped testcase.
 *
 */
public class BrowserTestcaseFacade implements ToSteppedTestcase {
  /**
   * Replay errors are taken only when the replayer's current virtual user is a stepped browser
   * user running this same testcase object. Otherwise _errors stays an empty list.
   */
  public BrowserTestcaseFacade(ToSteppedTestcase testcase) {
    _reference_testcase = testcase.toSteppedTestcase();
    IVirtualUser user = Replayer.getInstance().getVirtualUser();
    // Compared by identity, not equals().
    if (user instanceof SteppedBrowserVirtualUser && (user.getTestCase() == _reference_testcase.toSteppedTestcase())) {
      _errors = Replayer.getInstance().getReplayErrors();
    }
  }

  /**
   * @return the testcase this object is representing
   */
  public SteppedTestcase getReferenceTestcase() {
    return _reference_testcase;
  }

  /**
   * Convenience method wrapping the child steps of the underlying SteppedTestcase.
   **/
  @Override
  public List<BrowserStepFacade> getChildSteps() {
    List<Step> child_steps = _reference_testcase.getChildSteps();
    List<BrowserStepFacade> step_replays = new ArrayList<BrowserStepFacade>();
    for (Step step : child_steps) {
      step_replays.add(constructBrowserStepReplayFor(step));
    }
    return step_replays;
  }

  /**
   * Convenience method: wrapping call to underlying SteppedTestcase, to provide feasible method to check if step belongs to testcase.
   *
   * @param step_id
   *
   * @return true if the step belongs to the testcase
   */
  public boolean contains(ToStepID step_id) {
    // Membership is decided by the testcase's root step, by ID.
    return _reference_testcase.toStep().contains(step_id.toStepID());
  }

  /**
   * Permits access to a representation of the specified testcase step in the execution.
   *
   * @param step the step for which a representation in this testcase execution is desired.
   *
   * @return BrowserStepFacade representation for this specified testcase step.
   *
   * @throws IllegalArgumentException if the specified step is not a member of the underlying testcase.
   */
  public BrowserStepFacade find(ToStep step) {
    // Throws for foreign steps instead of handing back a facade whose toStep() would fail later.
    if (contains(step)) {
      return constructBrowserStepReplayFor(step);
    }
    else {
      throw new IllegalArgumentException("step not in testcase");
    }
  }

  /**
   * Finds the representation of each of the specified steps.
   *
   * @param steps
   *
   * @return the BrowserStepFacade for each step, in order
   */
  public List<BrowserStepFacade> find(Collection<? extends ToStep> steps) {
    List<BrowserStepFacade> results = new ArrayList<BrowserStepFacade>();

    for (ToStep step : steps) {
      results.add(find(step));
    }
    return results;
  }

  /**
   * Does not check membership; callers either pass child steps or have already checked.
   */
  private BrowserStepFacade constructBrowserStepReplayFor(ToStep step) {
    return new BrowserStepFacade(step, this);
  }

  /**
   * Get errors that are _not_ step errors.
   *
   * @return List of errors not associated with specific steps
   */
  public List<Error> getNonStepErrors() {
    List<Error> non_step_errors = new ArrayList<Error>();
    // Uses the error list captured at construction, not the errors of the last replay.
    for (Error _error : _errors) {
      if (!(_error instanceof BrowserStepError)) {
        non_step_errors.add(_error);
      }
    }
    return non_step_errors;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof BrowserTestcaseFacade)) {
      return false;
    }

    BrowserTestcaseFacade other = (BrowserTestcaseFacade) obj;

    // Equality follows the wrapped testcase, so two facades over the same testcase are
    // interchangeable.
    return _reference_testcase.equals(other._reference_testcase);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode() {
    return _reference_testcase.hashCode();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SteppedTestcase toSteppedTestcase() {
    return _reference_testcase;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Step toStep() {
    return _reference_testcase.toStep();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public StepID toStepID() {
    return toStep().toStepID();
  }

  /**
   * Returns the step currently being replayed, if a stepped browser virtual user is replaying the testcase this object represents.
   *
   * @return the BrowserStepFacade for the currently replaying step in the testcase this object represents;
   *         null if this testcase is not being replayed or there is no currently replaying step.
   */
  public BrowserStepFacade getCurrentlyReplayingStep() {
    IVirtualUser virtual_user = Replayer.getInstance().getVirtualUser();
    // Returns null unless a stepped browser user is active and the replayer's testcase equals this
    // one.
    if (!(virtual_user instanceof SteppedBrowserVirtualUser) ||
            !Replayer.getInstance().getTestcase().equals(getReferenceTestcase())) {
      return null;
    }

    ITestcaseStep step = Replayer.getInstance().getVirtualUser().getCurrentTestcaseStep();
    // A current step that is not a Step, including null, gives null.
    if (!(step instanceof Step)) {
      return null;
    }

    // find() throws IllegalArgumentException if the step is not found in this testcase.
    return find((Step) step);
  }

  /**
   * Looks for a screenshot among the child steps, in order.
   *
   * @return the first screenshot found; null if there is no such screenshot.
   */
  public ScreenShot getScreenshot() {
    List<BrowserStepFacade> child_step_replays = getChildSteps();
    // Looks only at direct children, in order. Each hit calls getLastScreenshot() twice, scanning
    // the log twice.
    for (BrowserStepFacade step_replay : child_step_replays) {
      if (step_replay.getLastScreenshot() != null) {
        return step_replay.getLastScreenshot();
      }
    }

    return null;
  }

  /**
   * The last replay of the testcase this object represents
   *
   * @return the last replay of the testcase this object represents
   */
  public BrowserTestcaseReplay getReplay() {
    // May be null when the testcase has never been replayed; step facades check for that.
    return _reference_testcase.getLastReplay();
  }

  private SteppedTestcase _reference_testcase;
  private List<Error> _errors = new ArrayList<Error>();

}
