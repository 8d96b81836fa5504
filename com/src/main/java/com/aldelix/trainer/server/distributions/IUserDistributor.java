package com.aldelix.trainer.server.distributions;

/**
 * Decides on which engines and in which test cases new users run.
 */
public interface IUserDistributor {
    /**
     * @return the new users per engine and test case (the existing distribution is not changed),
     * and the number of users that could not be placed
     */
    UserDistributionResult distributeUsers(UserDistributionParameters parameters);
}
