/*
 * Makes the virtual user pause instead of driving the browser. The configured duration, five
 * seconds unless set, is passed in milliseconds to the user's think-time generator. The current
 * thread then sleeps for the value the generator returns, and the user is flagged as thinking for
 * that time. The DURATION selector reads and writes the duration of a step that holds this action.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.TranslatableTemplate;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.util.Duration;
import com.dalvinia.util.HumanReadableDuration;
import com.dalvinia.util.modification_listeners.Selector;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

/** An "action" that doesn't tell the browser to do anything but causes the virtual user to sleep (ie Think) */
public class ThinkAction implements BrowserAction {

    /**
     * Package-private and replaceable through setDuration or the DURATION selector, so the wait
     * can change between runs.
     */
    Duration _duration;
    
    public ThinkAction() {
        this(new Duration(5, Duration.Unit.SECONDS));
    }
    public ThinkAction(Duration duration) {
        _duration = duration;
    }
    
    private static final long serialVersionUID = -5726613762590290119L;

    @Override
    public void prepareAction(SteppedTestcaseExecutionContext context)
            throws TestcaseFailure, InterruptedException {
    }

    @Override
    public void performAction(SteppedTestcaseExecutionContext context)
            throws TestcaseFailure, InterruptedException {
        // Only the generator's result is slept; for the default duration it receives 5000 and may
        // return a different value.
        long actual_think_time = context.getVirtualUser().getUserContext().getThinkTimeGenerator().getThinkTime(_duration.getValue(TimeUnit.MILLISECONDS));
        // The thinking flag carries the chosen time in milliseconds while the sleep runs.
        context.getVirtualUser().setThinking(actual_think_time);
        try {
            Thread.sleep(actual_think_time);
        } finally {
            // Reset in finally, so an interrupt that ends the sleep early still clears the flag
            // before InterruptedException propagates.
            context.getVirtualUser().setThinking(0);
        }
    }

    @Override
    public void getDatasources(Collection<DataSource<RealBrowser>> sources) {
        // No data sources involved
    }

    @Override
    public void replaceDatasources(DataSourceReplacementContext context) {
        // No data sources involved
    }

    @Override
    public String toString() {
        // The THINK template is filled with the duration in human-readable form.
        return TranslatableTemplate.format(StepDescriptor.THINK.getTranslatableTemplate(), HumanReadableDuration.fromDuration(_duration).toString());
    }

    public Duration getDuration() {
        return _duration;
    }

    public void setDuration(Duration duration) {
        _duration = duration;
    }
    
    /**
     * Both methods cast without checking, so the step must be a SingleActionStep holding a
     * ThinkAction; any other step throws ClassCastException.
     */
    public static final Selector<Step, Duration> DURATION = new Selector<Step, Duration>() {

        @Override
        public Step set(Step step, Duration value) {
            SingleActionStep single_action_step = (SingleActionStep)step; 
            ThinkAction action = (ThinkAction)(single_action_step.getAction());
            action.setDuration(value);
            // The action is changed in place, and the same step object is returned.
            return single_action_step;
        }

        @Override
        public Duration get(Step step) {
            SingleActionStep single_action_step = (SingleActionStep)step; 
            ThinkAction action = (ThinkAction)(single_action_step.getAction());
            return action.getDuration();
        }
    };
}
