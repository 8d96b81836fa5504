/*
 * Wraps one BrowserAction as a leaf step with no children, whose id set holds only its own id.
 * Preparation and performance delegate to the action. Performance then runs an optional alert
 * handler and waits on an optional completion condition. The completion mode and condition are
 * kept as two fields and converted to and from StepCompletionModel by getCompletionModel and
 * setCompletionModel. Deserialization turns the AUTO mode into MANUAL with an explicit condition.
 */
package com.dalvinia.realbrowsers.model.steps;

import com.dalvinia.realbrowsers.model.actions.BrowserAction;
import com.dalvinia.realbrowsers.model.actions.HandleAlertAction;
import com.dalvinia.realbrowsers.model.actions.WaitAction;
import com.dalvinia.realbrowsers.model.conditions.Condition;
import com.dalvinia.realbrowsers.model.conditions.ElementClickableCondition;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.locators.ElementLocatedInNextStep;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * <p>A {@link Step} that performs a single {@link BrowserAction}.
 * 
 */
public class SingleActionStep extends BaseStep {
  public SingleActionStep(BrowserAction action) {
    // A null action is rejected with a NullPointerException whose message is "action".
    if (action == null)
      throw new NullPointerException("action");

    _action = action;
  }

  public SingleActionStep(Step source, BrowserAction action) {
    super((BaseStep)source);
    if (action == null)
      throw new NullPointerException("action");

    _action = action;
  }

  public SingleActionStep(BrowserAction action, String name) {
    this(action);
    // An empty name is stored as null, so the default description is used.
    setCustomDescription(name);
  }

  @Override
  protected void prepareActions(SteppedTestcaseExecutionContext context) throws TestcaseFailure, InterruptedException {
    _action.prepareAction(context);
  }

  @Override
  protected void performActions(SteppedTestcaseExecutionContext context) throws TestcaseFailure, InterruptedException {
    _action.performAction(context);
    
    // Any alert is handled before waiting for the completion condition
    if (_alert_handler != null)
      _alert_handler.performAction(context);

    // The wait happens whenever a condition is stored. For example,
    // setCompletionModel(StepCompletionModel.none()) stores mode NONE and a null condition, so no
    // WaitAction is created.
    if (_completion_condition != null)
      new WaitAction(_completion_condition).performAction(context);
  }

  @Override
  public void getDatasources (Collection<DataSource<RealBrowser>> sources) {
    _action.getDatasources(sources);
  }

  @Override
  public BrowserAction getAction() {
    return _action;
  }

  @Override
  public String getDefaultDescription() {
    // The constructors reject a null action, so this branch only covers a null field.
    if (_action == null)
      return "empty action";
    else
      return _action.toString();
  }

  /**
   * <p>Returns the completion model for the current step. A missing completion mode is
   * treated as {@link StepCompletionMode#MANUAL}.
   * @return The {@link StepCompletionModel} for the current step.
   */
  public StepCompletionModel getCompletionModel() {
    // A null mode is written back as MANUAL, giving manual(condition) with whatever condition is
    // held.
    if (_completion_mode == null)
      _completion_mode = StepCompletionMode.MANUAL;

    switch(_completion_mode) {
      case NONE:
        return StepCompletionModel.none();

      case MANUAL:
        return StepCompletionModel.manual(_completion_condition);

      default: throw new IllegalArgumentException("unreachable code");
    }
  }

  /**
   * <p>Specifies a custom completion condition for the current step.
   * @param condition The {@link Condition} to evaluate to determine the completion state of the
   *                  current step.
   */
  public void setCompletionModel (Condition condition) {
    StepCompletionModel model;

    // A StepCompletionModel passed in supplies both mode and condition; any other value, including
    // null, becomes MANUAL with that condition. For example, passing null stores MANUAL and no
    // condition, and the step then performs no wait.
    if (condition instanceof StepCompletionModel)
      model = (StepCompletionModel)condition;
    else
      model = StepCompletionModel.manual(condition);

    _completion_mode = model.getMode();
    _completion_condition = model.getCondition();
  }

  public HandleAlertAction getAlertHandler() {
    return _alert_handler;
  }

  public void setAlertHandler(HandleAlertAction value) {
    _alert_handler = value;
  }

  @Override
  public void replaceDatasources(DataSourceReplacementContext replacement) {
    _action.replaceDatasources(replacement);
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
  public List<Step> getChildSteps() {
    // As a leaf, the step returns an empty immutable child list, and getStep and getAllIds
    // consider only this step's own id.
    return Collections.emptyList();
  }

  @Override
  public Step getStep(ToStepID id) {
    if (toStepID().equals(id))
      return this;
    else
      return null;
  }

  @Override
  public Set<StepID> getAllIds() {
    return Collections.singleton(toStepID());
  }
  
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    // Runs after the default field reading during deserialization. A step stored with mode AUTO is
    // rewritten as MANUAL, waiting until the element located in the next step is clickable, so
    // getCompletionModel does not meet AUTO from deserialized data.
    in.defaultReadObject();

    if (_completion_mode == StepCompletionMode.AUTO) {
      _completion_condition = new ElementClickableCondition(ElementLocatedInNextStep.ELEMENT_LOCATED_IN_NEXT_STEP);
      _completion_mode = StepCompletionMode.MANUAL;
    }
  }

  /**
   * The default of NONE with no condition means no wait follows the action.
   */
  private StepCompletionMode _completion_mode = StepCompletionMode.NONE;
  private Condition _completion_condition;
  private HandleAlertAction _alert_handler;

  private Object _recorded_event_id;
  private BrowserAction _action;

  private static final long serialVersionUID = 6490117917818888476L;
}
