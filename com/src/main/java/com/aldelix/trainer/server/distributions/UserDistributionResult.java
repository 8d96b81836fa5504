package com.aldelix.trainer.server.distributions;

/**
 * What a distributor answers: where the new users go, and how many of them found no place.
 */
public class UserDistributionResult {
    public final UserDistributionMap _users_to_add;
    /**
     * Users for which no cell had room; they are not counted in _users_to_add.
     */
    public final int _unaccounted_users;

    public UserDistributionResult(UserDistributionMap users_to_add, int unaccounted_users) {
        _users_to_add = users_to_add;
        _unaccounted_users = unaccounted_users;
    }
}
