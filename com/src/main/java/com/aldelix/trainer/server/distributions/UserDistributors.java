package com.aldelix.trainer.server.distributions;

import com.aldelix.trainer.server.ParametricUserDistributor;

/**
 * The ways the controller can distribute new users over the engines and test cases.
 */
public enum UserDistributors {
    /**
     * Keeps the test case mixture of the load profile and loads the engines in proportion to their
     * capacity.
     */
    WEIGHTED_ENGINE_CAPACITY(UtilizationTests.WEIGHTED_ENGINE_CAPACITY);

    private final UtilizationTests.UtilizationTest _utilization_test;

    UserDistributors(UtilizationTests.UtilizationTest utilization_test) {
        _utilization_test = utilization_test;
    }

    public IUserDistributor toUserDistributor() {
        // Each call returns a new distributor built around this constant's utilization test.
        return new ParametricUserDistributor(_utilization_test);
    }

    /**
     * @return the distributor a new controller starts with
     */
    public static UserDistributors getCurrentUserDistributor() {
        // New constants do not change the default unless it is changed here.
        return WEIGHTED_ENGINE_CAPACITY;
    }
}
