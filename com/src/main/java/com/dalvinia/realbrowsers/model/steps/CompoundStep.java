/*
 * Groups an ordered, unmodifiable list of child steps under a StepID of its own. Its own prepare
 * and perform hooks do nothing; instead, shouldEnter and exit track a "finished" flag in the
 * StepState that the execution context holds for this step. Data source lookup, data source
 * replacement and id lookup are forwarded to each child in order. The id set of the subtree is
 * cached on first use and must be cleared with resetStepIDCache after ids change.
 */
package com.dalvinia.realbrowsers.model.steps;

import com.aldelix.util.TextFactory;
import com.aldelix.util.TranslatableTemplate;
import com.dalvinia.realbrowsers.model.actions.BrowserAction;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * <p>A {@link Step} that consists of a series of sub-steps as implemented in the top-level _steps field.  Unlike a
 * plain list of steps, a {@link CompoundStep} has its own {@link StepID}.
 * 
 */
public class CompoundStep extends BaseStep {
  public CompoundStep (Step source, List<Step> _steps) {
    // source must be a BaseStep or the cast fails; its id, name and settings are taken over. The
    // list is copied, so later changes to the caller's list do not reach this step.
    super((BaseStep)source);
    this._steps = Collections.unmodifiableList(new ArrayList<Step>(_steps));
  }

  public CompoundStep (List<Step> _steps) {
    this._steps = Collections.unmodifiableList(new ArrayList<Step>(_steps));
  }

  public CompoundStep (Step... _steps) {
    List<Step> steps = new ArrayList<Step>();
    Collections.addAll(steps, _steps);
    this._steps = Collections.unmodifiableList(steps);
  }

  @Override
  public CompoundStep setCustomDescription(String value) {
    return (CompoundStep)super.setCustomDescription(value);
  }

  @Override
  protected void prepareActions(SteppedTestcaseExecutionContext context) throws TestcaseFailure, InterruptedException {
    // no-op; sub-steps will be handled
  }

  @Override
  protected void performActions(SteppedTestcaseExecutionContext context) throws TestcaseFailure, InterruptedException {
    // no-op; sub-steps will be handled
  }

  public boolean shouldEnter(SteppedTestcaseExecutionContext context) {
    StepState state = context.getStepState(this);
    Object value = state.getValue("finished");

    // Returns true unless the state holds Boolean.TRUE under "finished"; a missing or non-Boolean
    // value counts as not finished. Because StepState belongs to one context, a new context enters
    // the step again.
    boolean finished = (value != null && value instanceof Boolean && ((Boolean)value).booleanValue());
    return !finished;
  }

  public void exit(SteppedTestcaseExecutionContext context) {
    StepState state = context.getStepState(this);
    state.putValue("finished", Boolean.TRUE);
  }

  @Override
  public void getDatasources(Collection<DataSource<RealBrowser>> sources) {
    for (Step child : _steps)
      child.getDatasources(sources);
  }

  @Override
  public void replaceDatasources(DataSourceReplacementContext replacement) {
    for (Step child : _steps)
      child.replaceDatasources(replacement);
  }

  @Override
  public BrowserAction getAction() {
    return null;
  }

  @Override
  public List<Step> getChildSteps() {
    return Collections.unmodifiableList(_steps);
  }

  @Override
  public Step getStep(ToStepID id) {
    // Searches depth-first, checking this step first and then each child's subtree in order, and
    // returns the first match or null.
    if (toStepID().equals(id))
      return this;

    for (Step child : _steps) {
      Step found = child.getStep(id);
      if (found != null)
        return found;
    }

    return null;
  }

  @Override
  public String getDefaultDescription() {
    return TranslatableTemplate.format(TextFactory.getText("step.composite"));
  }

  @Override
  public void setRecordedEventId(Object id) {
    _recorded_event_id = id;
  }

  @Override
  public Object getRecordedEventId() {
    return _recorded_event_id;
  }

  @Override
  public Set<StepID> getAllIds () {
    // The union of the children's id sets plus this step's own id is built once; changes to child
    // ids are not seen until resetStepIDCache clears the cache.
    if (_step_id_cache == null) {
      _step_id_cache = new HashSet<StepID>();
      for (Step step : _steps) {
        Set<StepID> ids = step.getAllIds();
        _step_id_cache.addAll(ids);
      }

      _step_id_cache.add(toStepID());
    }

    return Collections.unmodifiableSet(_step_id_cache);
  }

  public static void resetStepIDCache (Step root) {
    // Clears the cache of every CompoundStep that getAllDescendants reports under root, so the
    // next getAllIds call recomputes it.
    for (Step step : Steps.getAllDescendants(root))
      if (step instanceof CompoundStep)
        ((CompoundStep)step)._step_id_cache = null;
  }

  private final List<Step> _steps;

  /**
   * Transient, so a deserialized instance rebuilds the set on first use.
   */
  private transient Set<StepID> _step_id_cache = null;

  private Object _recorded_event_id;

  private static final long serialVersionUID = -837848635162752555L;
}
