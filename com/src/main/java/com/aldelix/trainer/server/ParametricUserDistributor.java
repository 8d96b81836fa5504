/*
 * Distributes new users over engine/testcase cells. It repeatedly gives a small batch to whichever
 * cell the supplied utilization test rates least utilized, counting both the existing distribution
 * and the users placed so far.
 */
package com.aldelix.trainer.server;

import com.aldelix.trainer.server.distributions.EngineAndTestcaseIndex;
import com.aldelix.trainer.server.distributions.IUserDistributor;
import com.aldelix.trainer.server.distributions.UserDistributionMap;
import com.aldelix.trainer.server.distributions.UserDistributionParameters;
import com.aldelix.trainer.server.distributions.UserDistributionResult;
import com.aldelix.trainer.server.distributions.UtilizationTests;

public class ParametricUserDistributor implements IUserDistributor
{
    public ParametricUserDistributor(UtilizationTests.UtilizationTest utilization_test)
    {
        _utilization_test = utilization_test;
    }

    public UserDistributionResult distributeUsers(UserDistributionParameters parameters)
    {
        final UserDistributionMap new_distribution = parameters._existing_distribution.createEmptyUserDistributionMap();

        int remaining_users_to_add = parameters._users_to_add;


        /* Repeatedly add a batch of users to the least utilized engine/testcase */
        while(true)
        {
            final EngineAndTestcaseIndex remaining_vacancy;
            remaining_vacancy = UtilizationTests.getLeastUtilizedCell(new_distribution, parameters._existing_distribution, _utilization_test);
            // The loop ends when getLeastUtilizedCell returns null or every user is placed. Users
            // still unplaced when no cell is returned are reported in the result.
            if(remaining_vacancy == null || remaining_users_to_add <= 0)
                break;

            // Batches shrink as users are placed: with 50000 to add and 5 cases, each step adds
            // 50000 / 5000 = 10, and once fewer than 5000 remain the step is 1.
            final int delta_users = Math.max(1, remaining_users_to_add / (1000*parameters._existing_distribution.getNumCases()));

            new_distribution.addUsers(delta_users, remaining_vacancy);
            remaining_users_to_add -= delta_users;
        }

        return new UserDistributionResult(new_distribution, remaining_users_to_add);
    }

    // ************************************* State ***********************************

    private final UtilizationTests.UtilizationTest _utilization_test;
}
