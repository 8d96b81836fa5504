package com.dalvinia.realbrowsers.model.steps;

import com.dalvinia.datamodel.goals.PageDurationGoal;
import com.dalvinia.realbrowsers.model.actions.BrowserAction;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.ITestcaseStep;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * <p>Represents a single step in a web transaction.  A web transaction generally involves loading a web
 * page, clicking a button to navigate elsewhere, entering a value, and so on.
 *
 * <p>Steps may contain child steps (see {@link #getChildSteps()}), forming a tree.
 * 
 */
public interface Step extends Serializable, ITestcaseStep, ToStep {
  /**
   * <p>Prepares {@code this} {@link Step} for execution using the state stored in {@code context}.
   * @param context The current execution context.
   * @throws TestcaseFailure
   * @throws InterruptedException
   */
  void prepareStep (SteppedTestcaseExecutionContext context) throws TestcaseFailure, InterruptedException;

  /**
   * <p>Performs {@code this} {@link Step} using the state stored in {@code context}.
   * @param context The current execution context.
   * @throws TestcaseFailure
   * @throws InterruptedException
   */
  void performStep(SteppedTestcaseExecutionContext context) throws TestcaseFailure, InterruptedException;

  /**
   * <p>Generates a default description for the current {@link Step}, used when no custom
   * description is set.
   * @return The default {@link String} description of the current {@link Step}.
   */
  String getDefaultDescription ();

  /**
   * <p>Returns a human-readable description of the current step: the custom
   * description if one is set (see {@link #setCustomDescription(String)}),
   * otherwise the default description.
   *
   *  @return Returns a human-readable description of the current step.
   */
  String getDescription();

  /**
   * <p>Returns the custom name assigned to the current step (or {@code null} if no such custom name
   * has been set for the step).
   *
   * @return This {@link Step}'s custom description, as defined by
   *         {@link #setCustomDescription}.
   */
  String getCustomDescription();

  /**
   * <p>Sets a custom description for the current step. To remove an existing
   * custom description for a step, call {@code setCustomDescription(null)}.
   * @param value The custom description to assign to the current {@link Step}
   *              (or {@code null} if no description is to be assigned).
   * @return {@code this} {@link Step} (to support method chaining).
   */
  Step setCustomDescription (String value);

  /**
   * <p>Enables or disables metrics recording for {@code this}
   * {@link Step}.
   *
   * @param value The new value for {@link Step}-specific metrics recording
   *              state.
   */
  void setMetricsEnabled (boolean value);

  /**
   * <p>Determines whether ({@code true}) or not ({@code false}) metrics are
   * recorded for the current {@link Step}.
   *
   * @return Whether ({@code true}) or not ({@code false}) metrics are
   *         recorded for the current {@link Step}.
   */
  boolean isMetricsEnabled();

  /**
   * <p>Returns the duration for the current step, or {@code null} if no step
   * duration has been set.
   * @return {@link Long} value representing the duration of the
   *         underlying step (or {@code null} if no such duration has been
   *         set).
   */
  Long getDuration ();

  /**
   * <p>Sets the duration for the current step.
   * @param value The {@link Long} duration to set for the current step (or
   *              {@code null} if this value is not to be set).
   */
  void setDuration (Long value);



  /**
   * <p>Returns the duration goal for the current step.
   */
  PageDurationGoal getDurationGoal();

  /**
   * <p>Sets the duration goal for the current {@link Step}.
   * @param goal The {@link PageDurationGoal} for the current {@link Step}.
   */
  void setDurationGoal(PageDurationGoal goal);

  /**
   * <p>Determines whether or not element locator failures are fatal to the
   * current {@link Step}.
   * @param value Whether ({@code true}) or not ({@code false}) element locator
   *              failures are fatal.
   */
  void setFailOnLocatorError(boolean value);

  /**
   * <p>Returns whether or not element locator failures are fatal to the
   * current {@link Step}.
   * @return Whether ({@code true}) or not ({@code false}) element locator
   *         failures are fatal to the current {@link Step}.
   */
  boolean isFailOnLocatorError();
  
  /**
   * <p>Adds the {@link DataSource}s the current {@link Step} depends on to
   * {@code sources}.
   * @param sources The {@link Collection} to add data sources onto.
   */
  void getDatasources (Collection<DataSource<RealBrowser>> sources);
  
  /**
   * <p>Replaces data sources in the {@link Step} as specified by
   * {@code replacement}.
   *
   * @param replacement The {@link DataSourceReplacementContext} that defines
   *                    how data sources are replaced.
   */
  void replaceDatasources (DataSourceReplacementContext replacement);

  /**
   * <p>Retrieves the {@link StepID}s for <b>all</b> steps reachable from the
   * current step, including the current step itself.
   * @return The {@link StepID}s for <b>all</b> steps reachable from the current
   *         step.
   */
  Set<StepID> getAllIds();

  /**
   * <p>Determines whether the step identified by {@code reference} is the
   * current step or a step in its subtree.
   * @return Whether ({@code true}) or not ({@code false}) the specified
   *         {@link Step} is in the current {@link Step}'s subtree.
   */
  boolean contains (ToStepID reference);

  /**
   * <p>Assigns the identifier of the recorded event from which the current
   * step originated.
   * @param id The unique identifier for the event that generated the current
   *           {@link Step}.
   */
  void setRecordedEventId (Object id);

  /**
   * <p>Returns the identifier of the recorded event from which {@code this}
   * step originated, or {@code null} if there is none.
   * @return The {@link Object} representing the unique identifier for the
   *         recorded event against which {@code this} step was defined.
   */
  Object getRecordedEventId ();

  /**
   * <p>Returns the {@link BrowserAction} performed by the current {@link Step}
   * (or {@code null} if it has none).
   * @return The {@link BrowserAction} performed by the current {@link Step}
   *         (or {@code null} if it has none).
   */
  BrowserAction getAction();

  /**
   * <p>Returns a {@link List} of the current step's direct (and non-recursive)
   * children.
   * <p><i>Note: Returned list must be immutable</i>
   * @return A {@link List} of the current {@link Step}'s direct (and
   *         non-recursive) children.
   */
  @Override
  List<Step> getChildSteps ();

  /**
   * <p>Returns the current {@link Step} or the first {@link Step} in its
   * subtree with the specified {@link StepID}, or {@code null} if there is
   * none.
   * @param reference The {@link ToStepID} to look up in the current step's
   *                  subtree.
   * @return The matching {@link Step}, or {@code null}.
   */
  Step getStep(ToStepID reference);

  /**
   * <p>Creates a copy of the current {@link Step}.
   * @return A copy of the current {@link Step}.
   */
  Step copy();

  /**
   * <p>Records the current time (in milliseconds) as the time the current
   * {@link Step} was last edited.
   */
  void touch ();

  /**
   * <p>Returns the time in milliseconds at which the current {@link Step} was
   * last edited.
   * @return Returns the last value of a prior call to
   *         {@link System#currentTimeMillis()} that was saved in the
   *         {@link #touch touch method}.
   */
  long lastEditedMillis ();

  /**
   * <p>Determines whether ({@code true}) or not ({@code false}) the current
   * {@link Step} is associated with a breakpoint.
   * @return Whether ({@code true}) or not ({@code false}) the current
   *         {@link Step} is associated with a breakpoint.
   */
  boolean isBreakpoint ();
  
  /**
   * <p>Assigns a breakpoint to the current {@link Step}.
   * @param value Whether ({@code true}) or not ({@code false}) to assign a
   *              breakpoint to the current {@link Step}.
   */
  void setBreakpoint (boolean value);
}
