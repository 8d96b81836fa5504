/*
 * Checks the current user distributor through one helper that builds weighted profiles and another
 * that runs a distribution. The second helper asserts that every requested user is either placed
 * or counted as unaccounted. The first test covers the testcase mixture, engine capacity shares,
 * full engines and users already running. The second test splits run-to-completion repeat limits
 * over engines and shows them capping the users placed.
 */
package com.aldelix.trainer.server;

import static org.junit.Assert.*;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.RunToCompletionConfiguration;
import com.aldelix.trainer.server.distributions.EngineIndex;
import com.aldelix.trainer.server.distributions.LiveUserDistributionMap;
import com.aldelix.trainer.server.distributions.TestcaseIndex;
import com.aldelix.trainer.server.distributions.UserDistributionMap;
import com.aldelix.trainer.server.distributions.UserDistributionParameters;
import com.aldelix.trainer.server.distributions.UserDistributionResult;
import com.aldelix.trainer.server.distributions.UserDistributors;

import org.junit.Test;

/**
 * How the controller spreads new users over engines and testcases: in the load profile's
 * testcase mixture, in proportion to each engine's capacity, within engine capacities and
 * (run-to-completion) per-engine repeat limits, taking the running users into account.
 */
public class ParametricUserDistributorTest
{
    /**
     * Each weight becomes one entry, named case0, case1 and so on, added in order, so weight i
     * belongs to TestcaseIndex(i).
     */
    private static LoadProfile profile(int... weights)
    {
        LoadProfile profile = new LoadProfile("mix");
        for (int i = 0; i < weights.length; i++)
        {
            LoadProfileEntry entry = new LoadProfileEntry(new HTTPTestCase("case" + i));
            entry.setWeight(weights[i]);
            profile.add(entry);
        }
        return profile;
    }

    private static UserDistributionResult distribute(LiveUserDistributionMap map, int users)
    {
        UserDistributionResult result = UserDistributors.getCurrentUserDistributor().toUserDistributor()
            .distributeUsers(new UserDistributionParameters(map, users));
        // Users placed plus users not placed must equal the number asked for.
        assertEquals(users, result._users_to_add.getTotalUsers() + result._unaccounted_users);
        return result;
    }

    @Test
    public void mixtureCapacitiesAndRunningUsers()
    {
        // weights 3:1, engine capacities 100:300 -> testcases 30/10, engines 10/30 of 40 users
        LiveUserDistributionMap map = new LiveUserDistributionMap(2, profile(3, 1), null);
        map.setRemainingEngineCapacities(100, 300);
        UserDistributionMap added = distribute(map, 40)._users_to_add;
        // A delta of 1 allows for rounding. 40 × 3/4 = 30 and 40 × 1/4 = 10 by weight; by
        // capacity, 40 × 100/400 = 10 and 40 × 300/400 = 30.
        assertEquals(30, added.getTestcaseUsers(new TestcaseIndex(0)), 1);
        assertEquals(10, added.getTestcaseUsers(new TestcaseIndex(1)), 1);
        assertEquals(10, added.getEngineUsers(new EngineIndex(0)), 1);
        assertEquals(30, added.getEngineUsers(new EngineIndex(1)), 1);
        // distributeUsers returns the additions in its result and leaves the map it was given
        // unchanged.
        assertEquals("the map itself is changed only by the controller", 0, map.getTotalUsers());

        // engines full: the rest is reported as not placed
        map.setRemainingEngineCapacities(5, 5);
        // The two engines hold 5 + 5 = 10, so 10 of the 20 requested users are unaccounted.
        assertEquals(10, distribute(map, 20)._unaccounted_users);

        // running users count: an engine already carrying users gets the new ones last
        LiveUserDistributionMap one = new LiveUserDistributionMap(2, profile(1), null);
        UserDistributionMap running = one.createEmptyUserDistributionMap();
        // Engine 0 already carries 10 users; placing all 10 new ones on engine 1 leaves each
        // engine with 10.
        running.addUsers(10, new EngineIndex(0), new TestcaseIndex(0));
        one.setUserDistribution(running);
        one.setRemainingEngineCapacities(90, 100);
        added = distribute(one, 10)._users_to_add;
        assertEquals(0, added.getEngineUsers(new EngineIndex(0)));
        assertEquals(10, added.getEngineUsers(new EngineIndex(1)));
    }

    @Test
    public void runToCompletionRepeatsLimitUsers()
    {
        LoadProfile profile = profile(1, 1);
        profile.setTestDurationConfiguration(new RunToCompletionConfiguration());
        profile.getEntry(0).setMaximumRepeats(5);
        profile.getEntry(1).setMaximumRepeats(2);
        // repeats is indexed [engine][testcase]. Testcase 0's 5 repeats split 3 and 2, and
        // testcase 1's 2 split 1 and 1; engine 0 gets the larger share.
        int[][] repeats = VURepeatController.splitRepeats(2, profile);
        assertArrayEquals(new int[] { 3, 1 }, repeats[0]);
        assertArrayEquals(new int[] { 2, 1 }, repeats[1]);
        // A profile that is not run-to-completion yields null, the same null the maps in the first
        // test are built with.
        assertNull("only run-to-completion splits repeats", VURepeatController.splitRepeats(2, profile(1)));

        // no more users on an engine than repeats it has to run
        LiveUserDistributionMap map = new LiveUserDistributionMap(2, profile, repeats);
        map.setRemainingEngineCapacities(1000, 1000);
        UserDistributionResult result = distribute(map, 20);
        // The repeat limits add up to 3 + 1 + 2 + 1 = 7 users, so 20 − 7 = 13 cannot be placed.
        assertEquals(13, result._unaccounted_users);
        assertEquals(3, result._users_to_add.getUsers(new EngineIndex(0), new TestcaseIndex(0)));
        assertEquals(1, result._users_to_add.getUsers(new EngineIndex(1), new TestcaseIndex(1)));
    }
}
