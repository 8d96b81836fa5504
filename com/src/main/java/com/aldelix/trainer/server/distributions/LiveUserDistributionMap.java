package com.aldelix.trainer.server.distributions;

import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.helpers.SelectiveSampleProcessor;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;

import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

/**
 * Holds and manages a load mixture of available engine pool, maximum users
 * per profile entry and average desired mixture.
 *
 * <h3>Testcase Weight Table</h3>
 * Table of testcase weights is held only for informational purposes.
 * Modification of supplied weight table will not affect actual
 * weights of test cases.
 */
public class LiveUserDistributionMap {
    /**
     * This field represents number of users that must
     * be deployed to each engine.
     * This value can change during execution.
     */
    private final UserDistributionMap _num_users;

    final int[][] _maximum_user_limits;

    /**
     * This field represents capacities of engines
     * and can be modified during a test run.
     */
    final int[] _remaining_engine_capacities;

    private final int _num_engines;
    private final ITestcase[] _testcases;
    private final LoadProfile _profile;
    private final float[] _testcase_weight;
    private final boolean[][] _user_required;
    final int[][] _maximum_repeats;

    /**
     * Lock object for synchronizations.
     */
    final Object _modification_lock;

    public LiveUserDistributionMap(int num_engines, LoadProfile profile, int[][] maximum_repeats) {
        _num_engines = num_engines;
        _profile = profile;
        List<LoadProfileEntry> entries = profile.getEntries();
        _testcases = new ITestcase[entries.size()];
        _testcase_weight = new float[_testcases.length];
        float total_weight = _profile.getTotalWeight();
        for (ListIterator<LoadProfileEntry> it = entries.listIterator(); it.hasNext(); ) {
            int index = it.nextIndex();
            LoadProfileEntry lpe = it.next();
            _testcases[index] = lpe.getITestcase();
            // Weights are normalized so they sum to 1; a total weight of zero gives NaN or
            // infinite weights.
            _testcase_weight[index] = lpe.getWeight() / total_weight;
        }

        _user_required = new boolean[num_engines][_testcases.length];
        if (maximum_repeats != null) {
            // Maximum repeats must have one row per engine and one column per test case, or an
            // IllegalArgumentException is thrown.
            checkEqualDimensions(_user_required.length, maximum_repeats.length);
            for (int i = _user_required.length - 1; i >= 0; i--) {
                checkEqualDimensions(_user_required[i].length, maximum_repeats[i].length);
                for (int j = _user_required[i].length - 1; j >= 0; j--) {
                    // A test case needs users on an engine only when its maximum repeat count
                    // there is positive; with no maximum repeats every flag stays false.
                    _user_required[i][j] = maximum_repeats[i][j] > 0;
                }
            }
        }

        _maximum_user_limits = new int[_num_engines][_testcases.length];
        for (int i = _maximum_user_limits.length - 1; i >= 0; i--) {
            if (maximum_repeats != null) {
                // Rows are copied so later changes to the limits do not write into the caller's
                // array.
                System.arraycopy(maximum_repeats[i], 0, _maximum_user_limits[i], 0, maximum_repeats[i].length);
            } else {
                // assume no limitations to large enough mixture
                Arrays.fill(_maximum_user_limits[i], Integer.MAX_VALUE / _maximum_user_limits[i].length);
            }
        }

        // This array is kept by reference and read when limits are recomputed, so the caller must
        // not change it during the run.
        _maximum_repeats = maximum_repeats;
        _modification_lock = new Object();
        _remaining_engine_capacities = new int[_num_engines];
        _num_users = new UserDistributionMap(_num_engines, _testcases.length);
    }

    /**
     * @return copy of testcases weight vector
     * @deprecated use {@link #getTestcaseWeight(TestcaseIndex)}
     * to obtain one weight at a time.
     */
    @Deprecated
    public float[] getTestcaseWeights() {
        // A copy is returned so callers cannot change the stored weights.
        return _testcase_weight.clone();
    }

    public double getTestcaseWeight(TestcaseIndex index) {
        return _testcase_weight[index.i];
    }

    /**
     * @return table of flags per engine and test case.
     * The value {@code true} in the cell means that the
     * corresponding maximum repeat count for the test case
     * on that engine is positive.
     */
    public boolean[][] getUserRequired() {
        // The clone is shallow: the outer array is new but each row is this object's own array, so
        // writes into a row change the internal table.
        return _user_required.clone();
    }

    /**
     * Creates new table of users per testcase, regarding
     * dimensions of this object.
     *
     * @return a table of placemarks for users
     */
    public UserDistributionMap createEmptyUserDistributionMap() {
        // The new map has the same engine and test case counts as this one.
        return new UserDistributionMap(_num_users.getNumEngines(), _num_users.getNumCases());
    }

    private static void checkEqualDimensions(int size1, int size2) {
        if (size1 != size2) {
            throw new IllegalArgumentException(size1 + " != " + size2);
        }
    }

    /**
     * Updates remaining engine capacities according to new calculations.
     * Does not change user vector.
     * This method does not check if new capacities are usable.
     *
     * @param new_engine_remaining_capacities table of new net engine capacities
     */
    public void setRemainingEngineCapacities(int... new_engine_remaining_capacities) {
        synchronized (_modification_lock) {
            checkEqualDimensions(_remaining_engine_capacities.length, new_engine_remaining_capacities.length);
            // The length must equal the number of engines; values are taken as given without
            // checking.
            System.arraycopy(new_engine_remaining_capacities, 0, _remaining_engine_capacities, 0, new_engine_remaining_capacities.length);
        }
    }

    /**
     * Changes remaining capacity of the specified engine.
     *
     * @param engine_index    engine index
     * @param user_repeat_cap new remaining capacity of the specified engine
     */
    public void setRemainingEngineCapacity(EngineIndex engine_index, int user_repeat_cap) {
        synchronized (_modification_lock) {
            _remaining_engine_capacities[engine_index.i] = user_repeat_cap;
        }
    }

    /**
     * @param engine_index index of the engine to get capacity of
     * @return remaining capacity of the engine
     */
    public int getEngineRemainingCapacity(EngineIndex engine_index) {
        synchronized (_modification_lock) {
            return _remaining_engine_capacities[engine_index.i];
        }
    }

    /**
     * @return a shallow copy of the table of estimated engine remaining capacities
     * @deprecated use {@link #getEngineRemainingCapacity(EngineIndex)} to get one
     * element at a time.
     */
    @Deprecated
    public int[] getRemainingEngineCapacities() {
        synchronized (_modification_lock) {
            return _remaining_engine_capacities.clone();
        }
    }

    public void setUserDistribution(UserDistributionMap mixture) {
        synchronized (_modification_lock) {
            _num_users.setUserDistribution(mixture);
        }
    }

    public void addUsers(UserDistributionMap mixture) throws IllegalArgumentException {
        synchronized (_modification_lock) {
            _num_users.addUsers(mixture);
        }
    }

    public UserDistributionMap getUserDistribution() {
        // The live map is returned, not a copy; changes to it bypass the modification lock.
        return _num_users;
    }

    /**
     * @param num_case numeric ID of the test case in {@link LoadProfile#getEntries()} list
     * @return the name of the requested test case
     * @throws ArrayIndexOutOfBoundsException if {@code num_case} is out of range
     */
    public String getTestcaseName(int num_case) {
        synchronized (_modification_lock) {
            return _testcases[num_case].getName();
        }
    }

    /**
     * @return the real number of test cases defined for this table
     */
    public int getNumCases() {
        return _num_users.getNumCases();
    }

    /**
     * @return the real number of engines defined for this table
     */
    public int getNumEngines() {
        return _num_users.getNumEngines();
    }

    /**
     * @return the total number of simulated users for the test
     */
    public int getTotalUsers() {
        return _num_users.getTotalUsers();
    }

    /**
     * Attaches listeners of standard test status metrics.
     */
    public void attachTestStatusListeners() {
        // The storage lock is taken before this object's lock; other code taking both should keep
        // this order to avoid deadlock.
        synchronized (MetricStorageService.getModificationLock()) {
            LiveMetricService live_service = LiveMetricService.getActiveInstance();
            LoadtestResult test = live_service.getTest();
            synchronized (_modification_lock) {
                ListIterator<EngineMetricSetDefinition> engine_def_it =
                        test.getDefinition().getEngineDefinition().getEngineList().listIterator();
                while (engine_def_it.hasNext()) {
                    EngineMetricSetDefinition emsd = engine_def_it.next();
                    // The engine position in the definition list is used as the engine index, so
                    // that list must be ordered like the engines of this map.
                    int engine_index = engine_def_it.previousIndex();
                    live_service.subscribeTo(emsd.getSetId(), new EngineCapacityUpdater(engine_index, emsd));
                    // Repeat limits are tracked only when maximum repeats were given; without them
                    // the limits stay at their initial values.
                    if (_maximum_repeats != null) {
                        for (ListIterator<ProfileEntryMetricSetDefinition> it =
                                     emsd.getTestSummaryDefinition().getProfileEntryDefinitions().listIterator(); it.hasNext(); ) {
                            ProfileEntryMetricSetDefinition psmd = it.next();
                            // The profile entry position is used as the test case index, matching
                            // the order of the load profile entries.
                            live_service.subscribeTo(psmd.getSetId(), new EngineRepeatUpdater(engine_index, it.previousIndex(), psmd));
                        }
                    }
                }
            }
        }
    }

    /**
     * Updates capacities of engines according to new test captured metrics.
     */
    class EngineCapacityUpdater extends SelectiveSampleProcessor {
        private final int _engine_users_definition;
        private final int _engine_capacity_definition;
        private final int _engine_identifier;

        public EngineCapacityUpdater(int engine_index, EngineMetricSetDefinition definition) {
            super(definition);
            _engine_users_definition = definition.findDefinitionIndex(PredefinedMetricDefinition.ENGINE_USERS);
            _engine_capacity_definition = definition.findDefinitionIndex(PredefinedMetricDefinition.ENGINE_TOTAL_CAP);
            // Or-ing the two indexes is negative when either one is, so a single test rejects a
            // missing users or capacity metric.
            if ((_engine_users_definition | _engine_capacity_definition) < 0) {
                throw new IllegalArgumentException();
            }
            _engine_identifier = engine_index;
        }

        @Override
        protected void processSample(ISample sample) {
            Object metric_users = sample.getMetric(_engine_users_definition);
            Object metric_cap = sample.getMetric(_engine_capacity_definition);
            // Samples without numeric values for both metrics are ignored, so the last known
            // capacity stays in place.
            if (!(metric_users instanceof Number) || !(metric_cap instanceof Number)) {
                return;
            }
            int current_users = ((Number) metric_users).intValue();
            int max_cap = ((Number) metric_cap).intValue();
            // Remaining capacity is total capacity minus current users, e.g. 100 - 37 gives 63; it
            // goes negative when an engine is over its capacity.
            int engine_capacity = max_cap - current_users;
            synchronized (_modification_lock) {
                _remaining_engine_capacities[_engine_identifier] = engine_capacity;
            }
        }
    }

    class EngineRepeatUpdater extends SelectiveSampleProcessor {
        private final int _engine_index;
        private final int _testcase_index;
        private final int _total_repeats_definition;

        public EngineRepeatUpdater(int engine_index, int testcase_index,
                                   ProfileEntryMetricSetDefinition definition) {
            super(definition);
            _engine_index = engine_index;
            _testcase_index = testcase_index;
            _total_repeats_definition = definition.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_COMPLETIONS);
            // A negative engine index, test case index or metric index makes the or-ed value
            // negative and is rejected here.
            if ((_engine_index | _testcase_index | _total_repeats_definition) < 0) {
                throw new IllegalArgumentException();
            }
        }

        @Override
        protected void processSample(ISample sample) {
            Object metric_total_repeats = sample.getMetric(_total_repeats_definition);
            // A sample without a numeric completion count leaves the limit unchanged.
            if (!(metric_total_repeats instanceof Number)) {
                return;
            }
            int total_repeats = ((Number) metric_total_repeats).intValue();
            synchronized (_modification_lock) {
                // The new limit is the users now assigned plus the original maximum repeats minus
                // the completions reported so far, read under the lock so the user count and limit
                // stay consistent.
                int new_cap = _num_users.getUsers(new EngineIndex(_engine_index), new TestcaseIndex(_testcase_index))
                        + _maximum_repeats[_engine_index][_testcase_index] - total_repeats;
                _maximum_user_limits[_engine_index][_testcase_index] = new_cap;
            }
        }
    }

    @Override
    public String toString() {
        return _num_users.toString(_testcases);
    }
}
