package com.aldelix.trainer.model.testplan;

import static org.junit.Assert.*;

import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.testplan.factories.LegacyTestPlan;

import org.junit.Test;

/**
 * The user levels a load profile's plan asks for over time: start level, ramps and holds up to
 * the maximum, percentage growth, and the end of the test, as the plan drives a bridge.
 */
public class LoadProfileUserLevelsTest
{
    /**
     * Every ramp and every hold lasts 60 s.
     */
    private static LegacyTestPlan plan(long initial, long per_ramp, long max, long test_ms)
    {
        LegacyTestPlan plan = new LegacyTestPlan();
        plan.setInitialVUs(initial);
        plan.setRampVUs(per_ramp);
        plan.setMaximumVUs(max);
        plan.setRampMilliseconds(60000);
        plan.setHoldMilliseconds(60000);
        plan.setLoadtestMilliseconds(test_ms);
        return plan;
    }

    /** Drives the profile's plan second by second; returns the simulator (stopped by the plan). */
    private static TestPlanSimulator run(LegacyTestPlan plan)
    {
        LoadProfile profile = new LoadProfile("levels");
        profile.setTestPlan(plan);
        TestPlanSimulator sim = new TestPlanSimulator(profile.createTestPlan(), TestPlanSimulator.singleTestCaseCompletionEstimator(1000));
        long t = 0;
        // simulate returns false once the plan stops; time advances 1 s a step.
        while (sim.simulate(t))
        {
            t += 1000;
            // At most one step past the test length.
            assertTrue("the plan must stop at the test length", t <= plan.getLoadtestMilliseconds() + 1000);
        }
        assertTrue("stopped early at " + t, t >= plan.getLoadtestMilliseconds());
        return sim;
    }

    @Test
    public void rampsAndHoldsUpToTheMaximum()
    {
        TestPlanSimulator sim = run(plan(5, 5, 20, 600000));
        assertEquals(0, sim.getVUsAtTime(0));
        // 5 users over 60 s: 2.5 at 30 s, cut to 2.
        assertEquals("half way through the first ramp", 2, sim.getVUsAtTime(30000));
        assertEquals(5, sim.getVUsAtTime(61000));
        assertEquals("hold", 5, sim.getVUsAtTime(119000));
        // Half way through the second ramp: 5 + 2.5, cut to 7.
        assertEquals(7, sim.getVUsAtTime(150000));
        assertEquals(10, sim.getVUsAtTime(181000));
        // The ramps end at 60, 180, 300 and 420 s, at 5, 10, 15 and 20 users.
        assertEquals(20, sim.getVUsAtTime(421000));
        assertEquals("never past the maximum", 20, sim.getVUsAtTime(599000));
        assertEquals(20, sim.getMaxUsers());

        // percentage growth: +50% per ramp, at least one user, no maximum; cut by the test length
        LegacyTestPlan growth = plan(4, 0, 0, 480000);
        growth.setExponentialVUs(50);
        sim = run(growth);
        assertEquals(4, sim.getVUsAtTime(61000));
        // 4 × 1.5 = 6, then 9, then 13.5 cut to 13.
        assertEquals(6, sim.getVUsAtTime(181000));
        assertEquals(9, sim.getVUsAtTime(301000));
        assertEquals(13, sim.getVUsAtTime(421000));
        assertEquals(13, sim.getMaxUsers());

        // a maximum below the start level wins; no ramp: stays at the start level
        assertEquals(3, run(plan(10, 5, 3, 300000)).getMaxUsers());
        assertEquals(8, run(plan(8, 0, 0, 300000)).getMaxUsers());
    }
}
