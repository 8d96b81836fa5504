package com.aldelix.trainer.server.distributions;

/**
 * Measures how much of its share an engine and test case already has, and finds the cell that
 * should get the next users.
 */
public final class UtilizationTests {

    /**
     * Measures the utilization of one cell; the cell with the lowest value gets the next users.
     */
    public interface UtilizationTest {
        /**
         * @param cell            the engine and test case to measure
         * @param new_users       users placed so far by the running distribution
         * @param existing        the users already running, the engine capacities and user limits
         * @return the utilization of the cell, lower meaning less utilized; NaN if the cell cannot
         * take users
         */
        double getUtilization(EngineAndTestcaseIndex cell, UserDistributionMap new_users, LiveUserDistributionMap existing);
    }

    /**
     * Users of a cell (running and new, counting the next one) relative to the share the cell
     * deserves: the weight of the test case times the total capacity of the engine (its running
     * users plus its remaining capacity). The test cases thus keep the mixture of the load profile
     * and the engines are loaded in proportion to their capacity. Called under the modification
     * lock of the existing distribution.
     */
    public static final UtilizationTest WEIGHTED_ENGINE_CAPACITY = new UtilizationTest() {
        @Override
        public double getUtilization(EngineAndTestcaseIndex cell, UserDistributionMap new_users, LiveUserDistributionMap existing) {
            UserDistributionMap running = existing.getUserDistribution();
            // Cast to double before adding, so the sum cannot overflow an int. Capacity is the
            // engine's running users plus its remaining capacity.
            double engine_capacity = (double) running.getEngineUsers(cell._engine)
                    + existing._remaining_engine_capacities[cell._engine.i];
            double share = existing.getTestcaseWeight(cell._testcase) * engine_capacity;
            // Written as !(share > 0) so that a NaN weight, zero and negative shares all mark the
            // cell as unusable.
            if (!(share > 0)) {
                return Double.NaN;
            }
            // The +1 rates the cell as it would be after taking the next user. E.g. weight 0.25 on
            // an engine with 30 running and 10 remaining gives share 10; with 4 running and 1 new,
            // (4 + 1 + 1) / 10 = 0.6.
            double users = (double) running.getUsers(cell) + new_users.getUsers(cell) + 1;
            return users / share;
        }
    };

    private UtilizationTests() {
    }

    /**
     * Finds the engine and test case with room for more users that the test rates least utilized.
     * An engine has room while its remaining capacity exceeds the new users placed on it; a test
     * case on an engine has room while its user limit exceeds its running and new users there.
     * Of equally utilized cells the first (lowest engine, then lowest test case) is taken.
     *
     * @param new_users users placed so far by the running distribution
     * @param existing  the current distribution with its capacities and limits
     * @param test      rates the cells
     * @return the cell for the next users, or null if no cell has room
     */
    public static EngineAndTestcaseIndex getLeastUtilizedCell(UserDistributionMap new_users,
            LiveUserDistributionMap existing, UtilizationTest test) {
        EngineAndTestcaseIndex least = null;
        // Starts at infinity, so only a finite utilization can be chosen.
        double least_utilization = Double.POSITIVE_INFINITY;
        // Held over the whole scan so capacities, limits and running users stay consistent while
        // the test reads them too.
        synchronized (existing._modification_lock) {
            UserDistributionMap running = existing.getUserDistribution();
            for (int e = 0; e < existing.getNumEngines(); e++) {
                EngineIndex engine = new EngineIndex(e);
                // An engine whose new users have used up its remaining capacity is skipped.
                if (existing._remaining_engine_capacities[e] - new_users.getEngineUsers(engine) <= 0) {
                    continue;
                }
                for (int c = 0; c < existing.getNumCases(); c++) {
                    EngineAndTestcaseIndex cell = new EngineAndTestcaseIndex(engine, new TestcaseIndex(c));
                    // Computed in long so that subtracting from a large limit cannot overflow.
                    long room = (long) existing._maximum_user_limits[e][c] - running.getUsers(cell) - new_users.getUsers(cell);
                    if (room <= 0) {
                        continue;
                    }
                    double utilization = test.getUtilization(cell, new_users, existing);
                    // NaN fails the comparison, so a cell that cannot take users is never chosen.
                    if (utilization < least_utilization) {
                        least = cell;
                        least_utilization = utilization;
                    }
                }
            }
        }
        // Null when no cell has room or every rating was NaN.
        return least;
    }
}
