package com.aldelix.trainer.model.testplan;

/**
 * A test plan that drives a running (or simulated) load test: on each update it looks at the
 * test through an {@link ITestPlanBridge} and adjusts the users or stops the test.
 */
public interface ILiveTestPlan
{
    /**
     * Performs the actions the plan calls for at the bridge's current test time.
     */
    public void performTestActions(ITestPlanBridge bridge);

    /**
     * Ends the plan; no further actions are performed.
     */
    public void endTestActions(ITestPlanBridge bridge);

    /**
     * Registered listeners hear each step's progress, its upcoming step and its completion while
     * the plan runs.
     */
    public void addListener(ILiveTestPlanListener listener);

    /**
     * The listener hears no events the plan sends after it is removed.
     */
    public void removeListener(ILiveTestPlanListener listener);

    /**
     * Pauses the plan for the given number of milliseconds; zero or less resumes it.
     */
    public void setPaused(long duration_millis);

    /**
     * @return the milliseconds the plan is scheduled to stay paused; zero or less when it runs
     */
    public long getPaused();
}
