package com.aldelix.trainer.model.testplan;

import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.RunToCompletionConfiguration;
import com.aldelix.util.Debug;
import com.dalvinia.chart.ChartDescriptor;
import com.dalvinia.chart.ChartItemDescriptor;
import com.dalvinia.chart.MarkerDescriptor;
import com.dalvinia.chart.SimpleChart;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.privilege.PrivilegeManager;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A central class for creating test plan simulations
 * that may be distributed to various observers
 * as the simulation proceeds.
 */
public class TestPlanSimulationRunner
{
    // - Simple Singleton Utility Methods ------------------------------------//

    /**
     * Simulates the test plan of the given <tt>LoadProfile</tt> on a
     * new runner and waits for the simulation to finish.
     *
     * @param profile  The <tt>LoadProfile</tt> whose test plan is simulated.
     * @param listener An optional <tt>ILiveTestPlanListener</tt> to
     *                 receive event updates from the test plan.
     * @return A <tt>TestPlanSimulator</tt> representing the simulation run,
     *         or <tt>null</tt> if the simulation was interrupted or failed.
     */
    public static TestPlanSimulator simulate(
            LoadProfile profile,
            ILiveTestPlanListener listener)
    {
        TestPlanSimulationRunner runner = new TestPlanSimulationRunner();
        Future<TestPlanSimulator> future =
                runner.setTestPlan(profile, true, listener);
        try
        {
            return future.get();
        }
        catch (InterruptedException ie)
        {
            // An interrupted or failed simulation gives null instead of throwing an exception.
            return null;
        }
        catch (ExecutionException ee)
        {
            Debug.log.out("TestPlanSimulatorRunner", ee);
            return null;
        }
    }

    /**
     * Returns an array of all plateaus in the given
     * LoadProfile in the order in which they occur.
     *
     * @param profile The profile embodying the plateaus.
     * @return An array of all plateaus in the given
     *         LoadProfile in the order in which they occur.
     * @throws NullPointerException If <tt>profile</tt> is <tt>null</tt>.
     */
    public static long[] getPlateaus(LoadProfile profile)
    {
        // Create a list to hold the plateaus.
        final List<Long> plateaus = new ArrayList<Long>();

        // Create a listener that adds to the plateau set.
        ILiveTestPlanListener listener = new ILiveTestPlanListener()
        {
            public void testPlanStepProgress(
                    EventType event,
                    IHumanReadableTestPlanStep step)
            {
                // Only completed plateau steps are recorded, in the order they complete, giving
                // their user levels.
                if (event == EventType.STEP_COMPLETED && step.isPlateau())
                {
                    plateaus.add(step.getUserLevel());
                }
            }
        };

        // Generate the plateau list.
        simulate(profile, listener);

        // Convert and return <tt>plateaus</tt>
        long[] plateaus_as_array = new long[plateaus.size()];
        for (int i = 0; i < plateaus_as_array.length; i++)
        {
            plateaus_as_array[i] = plateaus.get(i).longValue();
        }

        // Return the specified results
        return plateaus_as_array;
    }


    // - Public Methods ------------------------------------------------------//

    /**
     * Creates a test plan simulation for the test plan of the submitted
     * profile using the current set of inflight parameters.
     * If <tt>block</tt> is false and a previous simulation is still
     * running, <tt>null</tt> will be returned and no change will
     * be observed.  In all other cases, a Future notifier will be
     * returned.  When the simulation completes and the results are
     * available, the result will be dispatched to registered SimulationResultListeners
     * and the Future that was returned will be notified.
     *
     * @param profile     The profile whose test plan is simulated.
     * @param block       If true, registered listeners are told to clear
     *                    their results and the simulation always starts.
     * @param data_source An optional LiveTestPlanListener to
     *                    which simulation status events should be dispatched
     *                    during the simulation.
     * @return The Future representing this in-process simulation
     *         or null if such a notification cannot be created (see notes).
     */
    public Future<TestPlanSimulator> setTestPlan(LoadProfile profile,
                                                 boolean block,
                                                 ILiveTestPlanListener data_source)
    {
        // If we are to start regardless, discard the previous results.
        if (block)
        {
            // With block set, results are cleared and a new simulation always starts, even if an
            // earlier one is still running.
            for (SimulationResultListener listener : _listeners)
            {
                listener.clearResult();
            }
        }

        // Otherwise, do nothing while a simulation is still running.
        else if (_in_progress != null)
        {
            if (!_in_progress.isDone())
            {
                // Without block, a request is dropped while the previous simulation is still
                // running.
                return null;
            }
        }

        // We need to store our profile if we get an inflight update.
        _load_profile = profile;

        // Create the test plan simulator
        ILiveTestPlan test_plan = profile.createTestPlan();
        if (data_source != null)
        {
            test_plan.addListener(data_source);
        }
        TestPlanSimulator new_simulator = new TestPlanSimulator(test_plan, TestPlanSimulator.multipleTestCaseCompletionEstimator(profile));
        // Replacing _simulator makes any earlier simulate loop see simulator != _simulator, so it
        // exits without sending results.
        _simulator = new_simulator;

        // Determine the number of completions to execute before terminating.
        long localCompletionLimit;
        if (profile.getTestDurationConfiguration() instanceof RunToCompletionConfiguration)
        {
            long test_cases = 0;
            for (LoadProfileEntry entry : profile.getEntries())
            {
                // The completion limit is the sum of all maximum repeats. For example, entries of
                // 5 and 3 give a limit of 8.
                test_cases += entry.getMaximumRepeats();
            }
            _simulator.setUserCap(test_cases);
            localCompletionLimit = test_cases;
        }
        else
        {
            // A negative value means there is no completion limit.
            localCompletionLimit = -1;
        }
        final long completion_limit = localCompletionLimit;

        // Create a callable to perform the simulation
        Callable<TestPlanSimulator> task =
                new Callable<TestPlanSimulator>()
                {
                    public TestPlanSimulator call() throws Exception
                    {
                        simulate(new_simulator, completion_limit);
                        return new_simulator;
                    }
                };

        // The executor has one thread and an unbounded queue, so simulations run one after
        // another.
        _in_progress = _executor.submit(task);

        // Return the Future
        return _in_progress;
    }

    /**
     * Adds a result listener to this TestPlanSimulationRunner.
     * If <tt>listener</tt> has already been added to this
     * TestPlanSimulationRunner, this method has no effect.
     *
     * @param listener The listener to add to this TestPlanSimulationRunner.
     */
    public void addListener(SimulationResultListener listener)
    {
        _listeners.add(listener);
    }

    /**
     * Sets the amount of time into the test and the number of users at
     * which the simulation should begin, and restarts the simulation of
     * the last profile if no simulation is running.
     *
     * @param milliseconds          The offset into the test at which to
     *                              begin the simulation.
     * @param concurrency_into_test The number of users at that offset.
     */
    public void setInflightStatus(long milliseconds, long concurrency_into_test)
    {
        _inflight_milliseconds = milliseconds;
        _inflight_users = concurrency_into_test;
        if (_load_profile != null)
        {
            // Passing block as false means the restart is skipped while a simulation is still
            // running.
            setTestPlan(_load_profile, false, null);
        }
    }


    // - SimulationResultListener --------------------------------------------//

    /**
     * This call-back is used to dispatch simulated test plans
     * to interested listeners.
     */
    public interface SimulationResultListener
    {
        /**
         * This method is called to notify registered handlers
         * that a simulation has completed.
         *
         * @param sim            The completed <tt>TestPlanSimulator</tt>.
         * @param result_graphic The chart of the simulated user levels.
         */
        public void resultAvailable(TestPlanSimulator sim, SimpleChart result_graphic);

        /**
         * This method is used to notify the SimulationResultListener
         * that a previous result set is about to be discarded.
         */
        public void clearResult();
    }


    // - Private Methods -----------------------------------------------------//

    /**
     * Iteratively runs <tt>simulator</tt> until an end condition is reached.
     *
     * @param simulator        The simulator to execute.
     * @param completion_limit The number of completions after which to stop,
     *                         or a negative value for no limit.
     */
    private void simulate(
            TestPlanSimulator simulator,
            long completion_limit)
    {
        // This is a 10-second wall-clock budget for the simulation loop, separate from simulated
        // test time.
        final long TERMINATION_TIME = System.currentTimeMillis() + 10000;
        long time_into_test = _inflight_milliseconds;
        MetricSetDefinition def = new MetricSetDefinition(0);
        def.addDefinition(PredefinedMetricDefinition.ELAPSED_TIME);
        def.addDefinition(PredefinedMetricDefinition.USERS);
        MetricSet set = new MetricSet(def);
        ChartItemDescriptor item_desc = new ChartItemDescriptor(def, set, 0, 1, 0);
        ChartDescriptor graph_desc = new ChartDescriptor(false, false, PredefinedMetricDefinition.ELAPSED_TIME);
        long main_license_max_concurrent = PrivilegeManager.getInstance().getLoadTestPrivileges().getMaxUsers();
        String main_license_name = PrivilegeManager.getInstance().getLoadTestPrivileges().getLicenseName();
        graph_desc.addMarker(new MarkerDescriptor(main_license_name, main_license_max_concurrent, Color.RED, true, 0));

        // Adjust the user count
        ITestPlanBridge bridge = simulator.getTestPlanBridge();
        // The simulation starts from the in-flight user count and test time.
        bridge.adjustUsers(_inflight_users, time_into_test);

        // Loop until return was false.
        simulator.setTestTime(time_into_test);
        while (simulator == _simulator)
        {
            // Perform a round of simulation
            boolean simulation_dead = !simulator.simulate(time_into_test);

            // If we have a completion limit, check it now.
            if (completion_limit >= 0)
            {
                long completed = simulator.getTestPlanBridge().getTotalCompletions();
                simulation_dead |= (completed >= completion_limit);
                // The user cap shrinks to the completions still remaining. For example, a limit of
                // 8 with 5 done leaves a cap of 3.
                simulator.setUserCap(completion_limit - completed);
            }

            // Increment our simulation time.
            time_into_test += 500;

            // Determine if we are dead.
            if (simulation_dead)
            {
                break;
            }
            else if (System.currentTimeMillis() > TERMINATION_TIME)
            {
                Debug.log.out("Warning: TestPlanSimulationRunner timed out.");
                break;
            }
        }

        // Generate samples
        time_into_test = _inflight_milliseconds;
        long sampled_milliseconds = simulator.getElapsedTime() - _inflight_milliseconds;
        // About 1000 samples are taken at most, with a 1 ms minimum step. For example, 600000 ms
        // gives an interval of 600.
        long sample_interval = Math.max(1, sampled_milliseconds / 1000);
        // Sampling stops as soon as a newer simulation replaces this one.
        while (simulator == _simulator && time_into_test <= simulator.getElapsedTime())
        {
            Sample sample = new Sample(2);
            sample.setMetric(0, time_into_test);
            long concurrency = simulator.getVUsAtTime(time_into_test);
            sample.setMetric(1, concurrency);
            set.addSample(sample);
            time_into_test += sample_interval;
        }

        // If we have been terminated (look at _simulator), stop.
        if (simulator != _simulator)
        {
            return;
        }

        // Dispatch the result
        for (SimulationResultListener listener : _listeners)
        {
            try
            {
                SimpleChart plot = new SimpleChart(graph_desc, new ChartItemDescriptor[]{item_desc});
                // Results are passed as _simulator, which this simulator equals at this point. A
                // listener that throws is logged and does not stop the others.
                listener.resultAvailable(_simulator, plot);
            }
            catch (Exception e)
            {
                Debug.log.out("TestPlanSimulationRunner - while dispatching an event - ", e);
            }
        }
    }


    // - Fields --------------------------------------------------------------//

    private TestPlanSimulator _simulator = null;
    private Future<TestPlanSimulator> _in_progress = null;
    /**
     * No core threads are kept, so the single worker thread ends after 60 seconds idle.
     */
    private ThreadPoolExecutor _executor = new ThreadPoolExecutor(0, 1, 60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());
    private Set<SimulationResultListener> _listeners = new HashSet<SimulationResultListener>();
    private long _inflight_milliseconds = 0;
    private long _inflight_users = 0;
    private LoadProfile _load_profile = null;
}
