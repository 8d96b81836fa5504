package com.aldelix.trainer.server.distributions;

/**
 * What a distributor is asked: place this many new users, given the current distribution.
 */
public class UserDistributionParameters {
    /**
     * Holds the live distribution passed in, not a copy. Readers lock its modification lock, as
     * UtilizationTests does.
     */
    public final LiveUserDistributionMap _existing_distribution;
    public final int _users_to_add;

    public UserDistributionParameters(LiveUserDistributionMap existing_distribution, int users_to_add) {
        _existing_distribution = existing_distribution;
        _users_to_add = users_to_add;
    }
}
