package com.aldelix.trainer.model.engines;

/**
 * Advises how many load engines a load profile needs.
 */
public interface EngineCountAdvisor {

    /**
     * @param aUserCount
     *            the largest number of users the test runs at once.
     * @return the number of engines recommended.
     */
    int estimateEnginesRequired(long aUserCount);
}
