package com.aldelix.trainer.model.testplan;

/**
 * One step of a stepped test plan, run by {@link SteppedLiveTestPlanHarness}.
 */
public interface ISteppedLiveTestPlan
{
    /**
     * Performs the step's actions at the bridge's current test time.
     *
     * @return the step to switch to, or null to keep running this step
     */
    public ISteppedLiveTestPlan performTestActions(ISteppedTestPlanBridge bridge, ILiveTestPlanListener listener);

    /**
     * Ends the step, telling the listener it is complete.
     */
    public void endTestActions(ISteppedTestPlanBridge bridge, ILiveTestPlanListener listener);

    /** @return a description of the step for the user */
    public IHumanReadableTestPlanStep getHumanReadableForm();
}
