package com.aldelix.trainer.model.testplan;

/**
 * The bridge a step of a stepped test plan sees: the test, and the timing of the step itself.
 */
public interface ISteppedTestPlanBridge extends ITestPlanBridge
{
    /** @return the test time (ms) at which the current step started */
    public long getStepStartTimeMillis();

    /** @return the milliseconds the current step has run */
    public long getStepDurationMillis();
}
