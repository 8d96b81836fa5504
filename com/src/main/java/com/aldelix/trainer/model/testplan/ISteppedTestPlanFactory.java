package com.aldelix.trainer.model.testplan;

import com.dalvinia.util.Duration;

/**
 * Makes the steps of a stepped test plan; kept with a load profile as its test plan.
 */
public interface ISteppedTestPlanFactory extends Cloneable
{
    /** @return the first step of a new run of the plan */
    public ISteppedLiveTestPlan createTestPlan();

    /** @return the number of users the plan starts with */
    public long getStartingUsersHint();

    /** @return how long the plan runs */
    public Duration getTotalDurationHint();

    /**
     * Public because Object.clone is protected, so a load profile can copy its plan factory.
     */
    public Object clone();
}
