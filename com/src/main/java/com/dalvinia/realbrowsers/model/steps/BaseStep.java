/*
 * Implements the behaviour shared by all steps in the tree: identity, description, metrics and
 * duration settings, breakpoint flag and edit time, plus the template for execution. prepareStep
 * and performStep wrap the subclass hooks prepareActions and performActions. They pass information
 * through the StepState that the context keeps for this step: a tolerated locator failure during
 * preparation clears the prepare-succeeded flag, so the later perform call does nothing. Equality
 * and hashing rest only on the class and the StepID, and copy() replaces the StepID throughout the
 * copied subtree.
 */
package com.dalvinia.realbrowsers.model.steps;

import com.dalvinia.datamodel.goals.NoPageDurationGoal;
import com.dalvinia.datamodel.goals.PageDurationGoal;
import com.dalvinia.realbrowsers.model.exceptions.ElementLocatorFailure;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseStepEvent;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseStepEventType;
import com.dalvinia.util.SerializationUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.support.ui.UnexpectedTagNameException;

/**
 * <p>Stores all generic functionality for steps.
 *
 */
@SuppressWarnings("deprecation")
public abstract class BaseStep implements Step {
  protected BaseStep() {
  }

  /**
   * Takes over the base settings of source, including its StepID, so the new step and source
   * compare equal when source is an instance of the new step's class; a null source keeps the
   * defaults. The recorded event id goes through the subclass setter because that field lives in
   * the subclass.
   */
  protected BaseStep(BaseStep source) {
    super();

    if(source != null) {
      setRecordedEventId(source.getRecordedEventId());
      
      _id = source._id;
      _name = source._name;
      _metrics_enabled = source._metrics_enabled;
      _fail_on_locator_failure = source._fail_on_locator_failure;
      _breakpoint = source._breakpoint;
      _duration = source._duration;
      _duration_goal = source._duration_goal;

      _last_edited_millis = source._last_edited_millis;
    }
  }

  @Override
  public void prepareStep (SteppedTestcaseExecutionContext context) throws TestcaseFailure, InterruptedException {
    try {
      // The flag is reset to true before the hook runs, so a false left by an earlier failed
      // preparation in the same context does not outlast a later successful one.
      context.getStepState(this).setPrepareSucceeded(true);
      this.prepareActions(context);
    } catch (ElementLocatorFailure ex) {
      // When locator failures are tolerated, the step is marked unprepared and a
      // ContinueOnLocatorFailure event is recorded instead of failing the testcase.
      context.getStepState(this).setPrepareSucceeded(false);
      if (_fail_on_locator_failure)
        throw ex;

      context.recordEvent(new BrowserTestcaseStepEvent(BrowserTestcaseStepEventType.ContinueOnLocatorFailure, this));
    }
  }

  protected abstract void prepareActions (SteppedTestcaseExecutionContext context) throws TestcaseFailure, InterruptedException;
  
  @Override
  public void performStep(SteppedTestcaseExecutionContext context) throws TestcaseFailure, InterruptedException {
    boolean prepareSucceeded = context.getStepState(this).isPrepareSucceeded();
    // A step whose preparation hit a tolerated locator failure is skipped: no actions run and
    // nothing is thrown.
    if (prepareSucceeded) {
      try {
        this.performActions(context);
      } catch (StaleElementReferenceException ex) {
        throw new TestcaseFailure("DOM changed after element was located, so the element reference is no longer valid. Try waiting for pending operations to complete.", ex);
      } catch (ElementLocatorFailure ex) {
        if (_fail_on_locator_failure)
          throw ex;
      } catch (UnexpectedTagNameException ex) {
        throw new TestcaseFailure("Unable to complete action: " + ex.getLocalizedMessage(), ex);
      }
    }
  }

  protected abstract void performActions (SteppedTestcaseExecutionContext context) throws TestcaseFailure, InterruptedException;

  @Override
  public String getDescription() {
    String custom = getCustomDescription();
    if (custom != null && custom.length() > 0)
      return custom;

    return getDefaultDescription();
  }

  @Override
  public String getCustomDescription() {
    return _name;
  }

  @Override
  public BaseStep setCustomDescription(String value) {
    // The empty string is stored as null, so getDescription falls back to the default description
    // for both.
    if (value != null && value.length() == 0)
      value = null;

    _name = value;

    return this;
  }

  @Override
  public void setMetricsEnabled(boolean flag) {
    _metrics_enabled = flag;
  }

  @Override
  public boolean isMetricsEnabled() {
    return _metrics_enabled;
  }

  @Override
  public Long getDuration () {
    return _duration;
  }

  @Override
  public void setDuration(Long value) {
    _duration = value;
  }

  @Override
  public PageDurationGoal getDurationGoal() {
    // With metrics disabled, a new NoPageDurationGoal is returned whatever goal is stored; with
    // metrics enabled, the stored goal is returned and may be null.
    if (!isMetricsEnabled())
      return new NoPageDurationGoal();

    return _duration_goal;
  }

  @Override
  public void setDurationGoal(PageDurationGoal value) {
    _duration_goal = value;
  }
  
  @Override
  public void setFailOnLocatorError(boolean value) {
    _fail_on_locator_failure = value;
  }

  @Override
  public boolean isFailOnLocatorError() {
    return _fail_on_locator_failure;
  }

  @Override
  public Step copy () {
    Step copy = (Step)SerializationUtils.copy(this);
    // Every BaseStep that Steps.getAllDescendants reports for the copy gets a fresh StepID, so the
    // copied steps no longer equal the originals; touch then stamps the copy's edit time.
    for (Step step : Steps.getAllDescendants(copy))
      if (step instanceof BaseStep)
        ((BaseStep)step)._id = new StepID();

    copy.touch();
    return copy;
  }

  @Override
  public StepID toStepID() {
    // Assigns an id on first request when none is set, for example after copying from a source
    // whose id was null; later calls return the same instance.
    if (_id == null)
      _id = new StepID();

    return _id;
  }

  @Override
  public Step toStep () {
    return this;
  }

  @Override
  public void touch () {
    _last_edited_millis = System.currentTimeMillis();
  }

  @Override
  public long lastEditedMillis () {
    return _last_edited_millis;
  }

  @Override
  public boolean isBreakpoint () {
    return _breakpoint;
  }

  @Override
  public void setBreakpoint (boolean value) {
    _breakpoint = value;
  }

  @Override
  public boolean equals(Object _other) {
    if (!this.getClass().isInstance(_other))
      return false;

    ToStepID other = (ToStepID)_other;
    return this.toStepID().equals(other.toStepID());
  }

  @Override
  public int hashCode() {
    return this.getClass().hashCode() ^ toStepID().hashCode();
  }

  @Override
  public final boolean contains (ToStepID reference) {
    Set<StepID> allIds = getAllIds();
    return allIds.contains(reference.toStepID());
  }


  @Deprecated
  public static void repairInvalidIds (Step root) {
    // Walks the steps in the order getAllDescendants gives and lets the first holder of each id
    // keep it; any later step with an id already seen gets a new one. For example, ids A, B, A
    // become A, B, C. CompoundStep caches are reset afterwards because id sets built earlier may
    // still hold replaced ids.
    List<Step> allSteps = Steps.getAllDescendants(root);
    Set<StepID> seen = new HashSet<StepID>();

    for (Step step : allSteps) {
      if (seen.contains(step.toStepID()))
        ((BaseStep)step)._id = new StepID();

      seen.add(step.toStepID());
    }

    CompoundStep.resetStepIDCache(root);
  }

  private StepID _id = new StepID();
  private String _name;
  private boolean _metrics_enabled = false;
  private boolean _fail_on_locator_failure = true;
  private boolean _breakpoint;
  private Long _duration;
  private PageDurationGoal _duration_goal;

  /**
   * Transient, so a deserialized step reports 0 until touch is called.
   */
  private transient long _last_edited_millis = 0;

  private static final long serialVersionUID = 5208810217957512882L;
}
