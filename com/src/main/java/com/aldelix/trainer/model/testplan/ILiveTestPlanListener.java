package com.aldelix.trainer.model.testplan;

/**
 * Hears the progress of the steps of a live test plan.
 */
public interface ILiveTestPlanListener
{
    /**
     * A running step sends STEP_IN_PROGRESS and STEP_UPCOMMING on each update, and STEP_COMPLETED
     * when it ends.
     */
    public enum EventType
    {
        /** the step is running; sent on every update */
        STEP_IN_PROGRESS,
        /** the step that will run next; null when it is not known */
        STEP_UPCOMMING,
        /** the step has finished */
        STEP_COMPLETED
    }

    public void testPlanStepProgress(EventType event, IHumanReadableTestPlanStep step);
}
