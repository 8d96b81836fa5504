package com.aldelix.trainer.model.testplan;

/**
 * What a test plan sees of, and does to, the load test it drives.
 */
public interface ITestPlanBridge
{
    /** @return the milliseconds since the test started */
    public long getTimeIntoTest();

    /** @return the number of users the test has been asked to run */
    public long getCommittedUsers();

    /** @return the number of testcases completed so far */
    public long getTotalCompletions();

    /**
     * Moves the number of users to the target over the given number of milliseconds.
     */
    public void adjustUsers(long target_users, long transition_milliseconds);

    /** Ends the test. */
    public void stopTest();
}
