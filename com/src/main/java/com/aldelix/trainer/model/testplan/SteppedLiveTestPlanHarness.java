package com.aldelix.trainer.model.testplan;

import com.aldelix.util.TextFactory;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * A non-blocking ILiveTestPlan that simplifies the authoring
 * of a <tt>LoadProfile</tt> and enables graceful termination
 * based on the completion of the final step.
 */
public class SteppedLiveTestPlanHarness implements ILiveTestPlan
{
    // - Constructor ---------------------------------------------------------//

    /**
     * Creates a <tt>SteppedLiveTestPlanHarness</tt> to run the
     * <tt>ISteppedLiveTestPlan</tt> created by <tt>factory</tt>.
     *
     * @param factory The factory which will create the <tt>ISteppedLiveTestPlan</tt>
     *                to run.  It is also kept as the source factory hint.
     * @throws NullPointerException     If <tt>factory</tt> is null.
     */
    public SteppedLiveTestPlanHarness(ISteppedTestPlanFactory factory)
    {
        // If factory is null this call throws NullPointerException before the hint check is ever
        // reached.
        _current_step = factory.createTestPlan();
        this.setSourceFactoryHint(factory);
    }


    // - ILiveTestPlan Implementation ----------------------------------------//

    /**
     * Performs test plan actions on the supplied bridge.
     *
     * @see ILiveTestPlan#performTestActions(ITestPlanBridge)
     */
    public void performTestActions(ITestPlanBridge bridge)
    {
        this.performTestActions(bridge, 0);
    }

    /**
     * Performs test plan actions on the supplied bridge.
     *
     * @see ILiveTestPlan#performTestActions(ITestPlanBridge)
     */
    public synchronized void performTestActions(final ITestPlanBridge bridge, int recursion_depth)
    {
        // If we are in large recursion depth, we have encountered
        // an error.
        if (recursion_depth > 20)
        {
            // Each recursion happens because a step switched, so going past 20 switches in one
            // call is treated as a runaway cycle.
            throw new IllegalStateException(
                    "Test plan recursion depth limit exceeded." +
                            "  Please consider reporting this as a bug.");
        }

        // Update our last update time.
        _last_update_time = bridge.getTimeIntoTest();

        // Initialize fields if needed.
        if (_last_step_started < 0)
        {
            // The first call starts the clock for the first step at the current test time.
            _last_step_started = _last_update_time;
        }
        if (_current_step == null)
        {
            // A null step means the plan has finished or was ended, so the test is stopped.
            bridge.stopTest();
            return;
        }

        // The state of the test prior to performing test actions.
        ISteppedLiveTestPlan step_on_entry = _current_step;

        // Proceed with execution!
        ISteppedTestPlanBridge my_bridge = wrapBridge(bridge);
        // A non-null result asks to switch to another step. A null result means the current step
        // keeps running.
        ISteppedLiveTestPlan next_test = _current_step.performTestActions(my_bridge, _listener);

        // If we output non-null, abort this step in favor of something different
        // (but don't let the current step continue forever!)
        if (next_test != null)
        {
            // While paused, the requested step is parked in _override_step and a Pause runs in its
            // place.
            if (_paused > 0 && _override_step == null)
            {
                _current_step = new Pause();
                _override_step = next_test;
            }
            else if (_paused <= 0 && _override_step != null)
            {
                // When the pause is over, the parked override runs and takes precedence over
                // next_test.
                _current_step = _override_step;
                _override_step = null;
            }
            else if (_paused > 0 && _override_step != null)
            {
                // The pause is still active and an override is already parked, so a new Pause is
                // started and next_test is dropped.
                _current_step = new Pause();
            }
            else
            {
                _current_step = next_test;
            }

            // If we switched steps, recursively call ourselves again.
            if (step_on_entry != _current_step)
            {
                // The new step gets its own start time, then runs at once within this same update.
                _last_step_started = bridge.getTimeIntoTest();
                performTestActions(bridge, recursion_depth + 1);
            }
        }
    }

    /**
     * Terminates any in-process test actions that may have been performed on
     * <tt>bridge</tt>.  After this call no further steps will run.
     *
     * @see ILiveTestPlan#endTestActions
     */
    public synchronized void endTestActions(ITestPlanBridge bridge)
    {
        if (_current_step != null)
        {
            ISteppedTestPlanBridge my_bridge = wrapBridge(bridge);
            // The current step is ended first, so it can report completion to the listeners.
            _current_step.endTestActions(my_bridge, _listener);
        }
        // With the step set to null, every later performTestActions call just stops the test.
        _current_step = null;
    }

    /**
     * Generates an <tt>ISteppedTestPlanBridge</tt> that includes
     * additional information needed by step implementations.
     *
     * @param bridge The real <tt>ITestPlanBridge</tt> to include in the wrap.
     * @return An <tt>ISteppedTestPlanBridge</tt> that includes
     *         additional information needed by step implementations.
     */
    private ISteppedTestPlanBridge wrapBridge(final ITestPlanBridge bridge)
    {
        return new ISteppedTestPlanBridge()
        {
            public long getTotalCompletions()
            {
                return bridge.getTotalCompletions();
            }

            public long getTimeIntoTest()
            {
                return bridge.getTimeIntoTest();
            }

            public long getCommittedUsers()
            {
                return bridge.getCommittedUsers();
            }

            public void adjustUsers(long new_target, long milliseconds)
            {
                bridge.adjustUsers(new_target, milliseconds);
            }

            public void stopTest()
            {
                bridge.stopTest();
            }

            public long getStepStartTimeMillis()
            {
                // This reads the live field, so the value moves forward whenever the harness
                // switches steps.
                return _last_step_started;
            }

            public long getStepDurationMillis()
            {
                return getTimeIntoTest() - _last_step_started;
            }
        };
    }


    // - Other Public Methods ------------------------------------------------//

    /**
     * Overrides ILiveTestPlan.addListener().
     *
     * @see ILiveTestPlan#addListener
     */
    public synchronized void addListener(ILiveTestPlanListener listener)
    {
        _listeners.add(listener);
    }

    /**
     * Overrides ILiveTestPlan.removeListener().
     *
     * @see ILiveTestPlan#removeListener
     */
    public synchronized void removeListener(ILiveTestPlanListener listener)
    {
        _listeners.remove(listener);
    }

    /**
     * Replaces the currently executing test plan steps
     * with a new set of test plan steps.
     *
     * @param plans The new set (or sequence) of test plan steps.
     */
    public synchronized void setTestPlan(ISteppedLiveTestPlan plans)
    {
        // This method is synchronized. The override is picked up the next time a step returns
        // a non-null result.
        _override_step = plans;
    }

    /**
     * Sets whether or not this test plan should pause.
     *
     * @param duration_millis If zero or negative, the test plan will be allowed to resume.  Otherwise,
     *                        this field represents the number of milliseconds in which to remain
     *                        paused.
     * @see ILiveTestPlan#getPaused
     */
    public synchronized void setPaused(long duration_millis)
    {
        if (duration_millis <= 0)
        {
            _paused = 0;
        }
        else if (_current_step instanceof Pause)
        {
            // While a Pause is already running, this is how long it has lasted so far.
            long time_elapsed = (_last_update_time - _last_step_started);
            // The new pause must last at least 15 seconds past the current elapsed time. For
            // example, with 10000 ms elapsed and a request of 20000, the remainder is 10000, so
            // the pause becomes 25000.
            if (duration_millis - time_elapsed <= 15000L)
            {
                _paused = time_elapsed + 15000L;
            }
            else
            {
                _paused = duration_millis;
            }
        }
        else
        {
            _paused = duration_millis;
        }
    }

    /**
     * Returns the zero or positive number of milliseconds that this
     * test plan is scheduled to pause.  A non-positive value denotes
     * that this test plan should resume normal execution.
     *
     * @return The zero or positive number of milliseconds that this
     *         test plan is scheduled to pause.
     * @see #setPaused
     */
    public synchronized long getPaused()
    {
        return _paused;
    }


    // - Other Public Methods -----------------------------------------------//

    /**
     * Sets the source factory hint for this test plan.
     *
     * @param hint The factory describing the origin of this <tt>ISteppedLiveTestPlan</tt>.
     * @throws NullPointerException If <tt>hint</tt> is <tt>null</tt>.
     * @see #getSourceFactoryHint
     */
    public void setSourceFactoryHint(ISteppedTestPlanFactory hint)
    {
        // Validate our inputs
        if (hint == null)
        {
            throw new NullPointerException("hint");
        }

        // Store the hint
        _factory_hint = hint;
    }

    /**
     * Returns the source factory hint for this test plan.
     *
     * @return The source factory hint for this test plan.
     * @see #setSourceFactoryHint
     */
    public ISteppedTestPlanFactory getSourceFactoryHint()
    {
        return _factory_hint;
    }


    // - Member Fields ------------------------------------------------------//

    /**
     * The source factory hint or <tt>null</tt>.
     */
    private ISteppedTestPlanFactory _factory_hint = null;

    /**
     * The step this test plan is running.
     */
    private ISteppedLiveTestPlan _current_step = null;

    /**
     * The override that is about to run.
     */
    private ISteppedLiveTestPlan _override_step = null;

    /**
     * The time at which the current step started.
     */
    private long _last_step_started = -1;

    /**
     * The time of the last update.
     */
    private long _last_update_time = -1;

    /**
     * The number of milliseconds to remain paused for.
     */
    private long _paused = 0;

    /**
     * Passes information to registered listeners.
     */
    private final ILiveTestPlanListener _listener = new Listener();
    /**
     * The listener set is changed only under the harness lock, and the wrapper Listener iterates
     * over it.
     */
    private final Set<ILiveTestPlanListener> _listeners = new HashSet<ILiveTestPlanListener>();

    /**
     * Pause information
     */
    private class Pause implements ISteppedLiveTestPlan
    {
        public ISteppedLiveTestPlan performTestActions(ISteppedTestPlanBridge bridge, ILiveTestPlanListener listener)
        {
            // Get common parameters
            HumanReadableTestPlanStep step_desc = getHumanReadableForm(bridge);

            // Determine out how long we have waited
            long elapsed_time = (bridge.getTimeIntoTest() - bridge.getStepStartTimeMillis());
            // Once the pause time has passed, the Pause ends itself and returns this. The harness
            // sees no change of step, so it does not recurse; the next update then runs the Pause
            // again.
            if (elapsed_time >= _paused)
            {
                endTestActions(bridge, listener);

                return this;
            }
            else
            {
                // Send out progress events
                listener.testPlanStepProgress(ILiveTestPlanListener.EventType.STEP_IN_PROGRESS, step_desc);

                // Notify the listener that we don't know what will occure next.
                listener.testPlanStepProgress(ILiveTestPlanListener.EventType.STEP_UPCOMMING, null);

                // Return null to denote that we have not finished
                return null;
            }
        }

        public void endTestActions(ISteppedTestPlanBridge bridge, ILiveTestPlanListener listener)
        {
            HumanReadableTestPlanStep step_desc = getHumanReadableForm(bridge);
            listener.testPlanStepProgress(ILiveTestPlanListener.EventType.STEP_COMPLETED, step_desc);
            // Setting _paused back to zero lets the harness move on to the parked override step.
            _paused = 0;
        }

        private HumanReadableTestPlanStep getHumanReadableForm(ISteppedTestPlanBridge bridge)
        {
            HumanReadableTestPlanStep step_desc = (HumanReadableTestPlanStep) getHumanReadableForm();
            step_desc.setStartTimeMillis(bridge.getStepStartTimeMillis());
            step_desc.setUserLevel(bridge.getCommittedUsers());

            return step_desc;
        }

        public IHumanReadableTestPlanStep getHumanReadableForm()
        {
            HumanReadableTestPlanStep desc = new HumanReadableTestPlanStep();

            // The name is translatable text, so it is looked up through TextFactory rather than
            // held as a fixed string.
            desc.setName(TextFactory.getTranslatableText("Pause", new Serializable[0]));
            desc.setDurationMillis(_paused);
            desc.setPaused(true);
            desc.setIsPlateau(true);

            return desc;
        }
    }

    private class Listener implements ILiveTestPlanListener
    {
        public void testPlanStepProgress(EventType event, IHumanReadableTestPlanStep step)
        {
            // An upcoming step is shown as a Pause while a pause is pending, or as the parked
            // override if there is one, instead of the step that was reported.
            if (event == EventType.STEP_UPCOMMING &&
                    _paused > 0 &&
                    !(_current_step instanceof Pause))
            {
                step = (new Pause()).getHumanReadableForm();
            }
            else if (event == EventType.STEP_UPCOMMING &&
                    _override_step != null)
            {
                step = _override_step.getHumanReadableForm();
            }

            for (ILiveTestPlanListener listener : _listeners)
            {
                listener.testPlanStepProgress(event, step);
            }
        }
    }
}
