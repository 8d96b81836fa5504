/*
 * Simulates a live test plan offline so that its VU curve and completion counts can be estimated.
 * Each simulate call moves the clock forward and lets the plan act once through a bridge. Every
 * bridge returned shares this simulator's state. Each adjustUsers request becomes a ramp stored in
 * a set ordered by time, and getVUsAtTime reads the curve back from that set. A pluggable
 * CompletionEstimator turns the curve into completions by integrating it over the test time.
 */
package com.aldelix.trainer.model.testplan;

import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class TestPlanSimulator {

    public TestPlanSimulator(ILiveTestPlan plan, CompletionEstimator estimator) {
        _plan = plan;
        _estimator = estimator;
    }

    /**
     * Equal times are accepted, so repeated steps at the same moment work. The starting value of
     * -1 lets any non-negative first time through. Once the test is stopped, every later call
     * throws.
     */
    public void setTestTime(long time) {
        if(_stopped) {
            throw new IllegalStateException("Test is stopped.");
        }
        if(time < _elapsed_time_milliseconds) {
            throw new IllegalStateException("Invalid time traveling.");
        }
        _elapsed_time_milliseconds = time;
    }

    /**
     * Returns false when the plan called stopTest during this step. A step after that fails in
     * setTestTime instead.
     */
    public boolean simulate(long time) {
        setTestTime(time);
        _plan.performTestActions(getTestPlanBridge());
        return !_stopped;
    }

    public ITestPlanBridge getTestPlanBridge() {
        return new ITestPlanBridge() {
            @Override
            public long getTimeIntoTest() {
                return _elapsed_time_milliseconds;
            }

            @Override
            public long getCommittedUsers() {
                return _committed_user_level;
            }

            @Override
            public void adjustUsers(long concurrent_users, long target_transition_milliseconds) {
                // A target of zero users is ignored completely, so the load can never be ramped
                // down to zero here.
                if(concurrent_users == 0) {
                    return;
                }

                if(_stopped) {
                    return;
                }

                // With a positive cap, the target is clamped to the cap but never below the
                // committed level, which also blocks ramp-downs. For example, committed 50, cap
                // 100 and a request of 30 give max(50, min(100, 30)) = 50, so the new ramp has a
                // difference of 0.
                if(_user_cap > 0) {
                    concurrent_users = Math.max(_committed_user_level, Math.min(_user_cap, concurrent_users));
                }

                // Absolute level of the curve when this ramp begins. The ramp's own difference is
                // still measured from the committed target.
                long users_at_start_of_ramp = getVUsAtTime(_elapsed_time_milliseconds);

                AcceleratedVUCluster newcluster = new AcceleratedVUCluster(
                        new VUCluster(
                                _elapsed_time_milliseconds,
                                _elapsed_time_milliseconds + target_transition_milliseconds,
                                concurrent_users - _committed_user_level),
                        users_at_start_of_ramp
                );

                // contains uses compareTo, which treats overlapping intervals as equal, as well as
                // intervals sharing a start or an end. Ramps 0–1000 and 500–1500 collide. A ramp
                // starting at 1000 right after one that ended at 1000 does not.
                if (_vus.contains(newcluster)) {
                    throw new IllegalStateException("Added two ramps with overlapping intervals.");
                }

                _vus.add(newcluster);
                _committed_user_level = concurrent_users;
                _max_observed_users = Math.max(_max_observed_users, _committed_user_level);
            }

            @Override
            public void stopTest() {
                _stopped = true;
            }

            @Override
            public long getTotalCompletions() {
                return _estimator.estimateCompletions(TestPlanSimulator.this);
            }
        };
    }

    /**
     * The zero-length cursor compares equal to the ramp covering the time, so floor returns that
     * ramp or else the latest one that ended earlier. Before the first ramp the result is 0. For a
     * ramp from 0 to 1000 ms adding 100 users on a base of 0, time 500 gives 0 + 50 = 50.
     */
    public long getVUsAtTime(long time) {
        AcceleratedVUCluster cluster = _vus.floor(createCursor(time));
        if(cluster == null) {
            return 0;
        }

        return cluster._users_at_start_of_ramp + cluster._cluster.getVUsAtTime(time);
    }

    public long getCompletionsAtTime(long duration, long up_to) {
        // It is assumed that the number of virtual users defines throughput. This function value of the VU curve
        // is integrated from the test start up to the given time.
        long estimated_completions = 0;

        // The step is at least 1 s, at least one test-case duration, and at least a tenth of the
        // span, so the loop samples at most about ten points. With duration 5000 and up_to 100000,
        // the step is 10000 and samples fall at 10000 through 90000. The curve at time 0 is taken
        // as 0, and the part after the last sample is not counted.
        long granularity = Math.max(1000, Math.max(duration, up_to / 10));

        long i = granularity;
        long last_vus = 0;
        while(i < up_to) {
            long this_vus = getVUsAtTime(i);

            // The integral is a trapezoid over each granularity step...
            estimated_completions += ((last_vus + this_vus) * granularity) / duration / 2;

            last_vus = this_vus;
            i += granularity;
        }

        return estimated_completions;
    }

    public long getElapsedTime() {
        return _elapsed_time_milliseconds;
    }

    public long getMaxUsers() {
        return _max_observed_users;
    }

    public void setUserCap(long user_cap) {
        _user_cap = user_cap;
    }

    public long getUserCap() {
        return _user_cap;
    }

    // Always increasing to disallow time travel.
    private long _elapsed_time_milliseconds = -1;

    /**
     * Target of the latest ramp. While a ramp is still running, the interpolated curve may lag
     * behind it.
     */
    private long _committed_user_level = 0;

    private final ILiveTestPlan _plan;

    /**
     * Pairs a ramp with the absolute VU level at its start, so one floor lookup gives the whole
     * curve value.
     */
    private class AcceleratedVUCluster implements Comparable<AcceleratedVUCluster> {
        public AcceleratedVUCluster(VUCluster cluster, long users_at_start_of_ramp) {
            _cluster = cluster;
            _users_at_start_of_ramp = users_at_start_of_ramp;
        }

        /**
         * Strictly earlier or later intervals are ordered, and any overlap counts as equal. This
         * is a consistent ordering only because adjustUsers never stores two overlapping ramps.
         */
        public int compareTo(AcceleratedVUCluster cluster) {
            if(_cluster._milliseconds_started == cluster._cluster._milliseconds_started) {
                return 0;
            }
            if(_cluster._milliseconds_ended == cluster._cluster._milliseconds_ended) {
                return 0;
            }
            if(_cluster._milliseconds_started >= cluster._cluster._milliseconds_ended) {
                return 1;
            }
            if(_cluster._milliseconds_ended <= cluster._cluster._milliseconds_started) {
                return -1;
            }

            return 0;
        }

        private VUCluster _cluster;
        private long _users_at_start_of_ramp;
    }

    private TreeSet<AcceleratedVUCluster> _vus = new TreeSet<AcceleratedVUCluster>();

    private boolean _stopped = false;

    /**
     * Peak of the committed targets, not of the interpolated curve.
     */
    private long _max_observed_users = 0;

    private CompletionEstimator _estimator;

    /**
     * A value of 0 or less means no cap.
     */
    private long _user_cap = 0;

    private AcceleratedVUCluster createCursor(long at_time) {
        // Zero-length search key; its user count is a sentinel and never used.
        return new AcceleratedVUCluster(new VUCluster(at_time, at_time, 0), Long.MIN_VALUE / 2);
    }

    private static class VUCluster {
        public VUCluster(long millis_started, long millis_ended, long vu_diff) {
            _milliseconds_started = millis_started;
            _milliseconds_ended = millis_ended;
            _vu_diff = vu_diff;
        }

        /**
         * Linear interpolation, for example a ramp from 0 to 1000 ms with a difference of 100
         * gives 25 at 250 ms. For a zero-length ramp at its own start time, 0/0 gives NaN, which
         * casts to 0, and the full difference applies from the next millisecond on.
         */
        public long getVUsAtTime(long time) {
            if(time > _milliseconds_ended) {
                // Operating after time range: the full difference applies.
                return _vu_diff;
            }

            if(time < _milliseconds_started) {
                // Cluster occurs in the future.
                return 0;
            }

            return (long)(((double)(time - _milliseconds_started) / ((double)(_milliseconds_ended - _milliseconds_started))) * (double)_vu_diff);
        }

        // Specific to single-time ramp.
        long _milliseconds_started;
        long _milliseconds_ended;
        long _vu_diff;
    }

    public interface CompletionEstimator {
        public long estimateCompletions(TestPlanSimulator simulator);
    }

    /**
     * Recomputes the full integral on every call, using one fixed duration per completion.
     */
    public static CompletionEstimator singleTestCaseCompletionEstimator(final long testcase_duration) {
        return new CompletionEstimator() {
            @Override
            public long estimateCompletions(TestPlanSimulator simulator) {
                return simulator.getCompletionsAtTime(testcase_duration, simulator.getElapsedTime());
            }
        };
    }

    /**
     * Computes the duration estimate lazily and keeps it, with Long.MIN_VALUE marking that no
     * estimate exists yet. The weight is captured once at construction.
     */
    private static class CachedLoadProfileEntry {
        public CachedLoadProfileEntry(LoadProfileEntry back) {
            _back = back;
            _weight = _back.getWeight();
        }

        public long estimateDuration() {
            if (_duration_estimate == Long.MIN_VALUE) {
                // Estimate with 10 million bits per second available.

                _duration_estimate =
                        _back.getITestcase().estimateDuration(
                                _back.getSpeed().getDownloadSpeedBitsPerSec(),
                                10000000.0,
                                _back.getThinkTimeGenerator());
            }

            return _duration_estimate;
        }

        public long getWeight() {
            return _weight;
        }

        private long _duration_estimate = Long.MIN_VALUE;
        private long _weight;
        private LoadProfileEntry _back;
    }

    public static CompletionEstimator multipleTestCaseCompletionEstimator(final LoadProfile load_profile) {
        final List<CachedLoadProfileEntry> entries = new ArrayList<>();

        long shortest_duration = Long.MAX_VALUE;

        for(LoadProfileEntry e : load_profile.getEntries()) {
            CachedLoadProfileEntry entry = new CachedLoadProfileEntry(e);
            entries.add(entry);

            // Estimating here also fills each entry's cache up front.
            shortest_duration = Math.min(shortest_duration, entry.estimateDuration());
        }

        final long total_weight = load_profile.getTotalWeight();

        // No test case will run to completion in less time than this duration.
        final long minimum_duration = shortest_duration;

        return new CompletionEstimator() {
            @Override
            public long estimateCompletions(TestPlanSimulator simulator) {
                // Recomputes only after at least one shortest duration has passed since the last
                // computation, and otherwise returns the cached total. With an empty profile the
                // minimum stays Long.MAX_VALUE, so the result is always 0.
                if (simulator.getElapsedTime() - _last_millis < minimum_duration) {
                    return _last_completions;
                }

                long completions = 0;

                for (CachedLoadProfileEntry e : entries) {
                    long case_completions = simulator.getCompletionsAtTime(
                            e.estimateDuration(),
                            simulator.getElapsedTime());

                    // Multiplies before dividing to keep precision, for example 90 completions at
                    // weight 1 of 3 gives 30. Truncation happens per entry, so the sum can fall
                    // slightly below the exact share.
                    long weighted_completions = (case_completions * e.getWeight()) / total_weight;

                    completions += weighted_completions;
                }

                _last_completions = completions;
                _last_millis = simulator.getElapsedTime();
                return completions;
            }

            private long _last_completions = 0;
            private long _last_millis = 0;
        };
    }
}
