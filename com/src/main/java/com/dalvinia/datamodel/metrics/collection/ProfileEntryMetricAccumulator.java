/*
 * Counts users and gathers per-testcase wait time, success and failure counts, duration and size
 * for one profile-entry metric set, emitting them as one sample per extractSample call. User
 * changes and testcase start and finish events are applied under this object's lock and then
 * repeated on an optional child accumulator, which setChild seeds with a copy of the current
 * state. Unlike the page accumulator, the size calculator always exists here, while a calculator
 * for the average can duration is built only when the set defines that column. Totals are read
 * before the calculators reset in extractSample, so the call order there matters.
 */
package com.dalvinia.datamodel.metrics.collection;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;

import java.util.Arrays;

public class ProfileEntryMetricAccumulator implements MetricAccumulator {

    public ProfileEntryMetricAccumulator(final ProfileEntryMetricSetDefinition msd) {
        super();
        _set_def = msd;
        // one slot per metric id, -1 where the set lacks the metric
        Arrays.fill(_metric_index, -1);
        _metric_index[PredefinedMetricDefinition.TYPE_ELAPSED_TIME] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
        _metric_index[PredefinedMetricDefinition.TYPE_COMPLETIONS] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.COMPLETIONS);
        _metric_index[PredefinedMetricDefinition.TYPE_SUCCESSES] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.SUCCESSES);
        _metric_index[PredefinedMetricDefinition.TYPE_TOTAL_COMPLETIONS] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_COMPLETIONS);
        _metric_index[PredefinedMetricDefinition.TYPE_USERS] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.USERS);
        _metric_index[PredefinedMetricDefinition.TYPE_FAILURES] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.FAILURES);
        _metric_index[PredefinedMetricDefinition.TYPE_SIZE_TOTAL] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.SIZE_TOTAL);
        _metric_index[PredefinedMetricDefinition.TYPE_SIZE_AVG] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.SIZE_AVG);
        _metric_index[PredefinedMetricDefinition.TYPE_AVG_SPEED] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.AVG_SPEED);
        _metric_index[PredefinedMetricDefinition.TYPE_PAGE_DURATION_DETAIL] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.PAGE_DURATION_DETAIL);
        _metric_index[PredefinedMetricDefinition.TYPE_CAN_ATTEMPTS] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.CAN_ATTEMPTS);
        _metric_index[PredefinedMetricDefinition.TYPE_AVG_CAN_DUR] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.AVG_CAN_DUR);

        _duration_calc = LongSampleCalculator.createCalculator(_set_def, //
                PredefinedMetricDefinition.MIN_DUR, PredefinedMetricDefinition.AVG_DUR, //
                PredefinedMetricDefinition.MAX_DUR, PredefinedMetricDefinition.DURATION_STANDARD_DEVIATION);

        // With null repeat, min and max definitions this calculator writes only the average and
        // total size.
        _size_calc = new MinAveMaxCalculator(_set_def, null, null, //
                PredefinedMetricDefinition.SIZE_AVG, null, PredefinedMetricDefinition.SIZE_TOTAL);
        _wait_calc = new AverageWaitTimeCalculator(_set_def);
        _success_fail_calc = new SuccessFailCompletionCalculator(_set_def,
                PredefinedMetricDefinition.COMPLETIONS, PredefinedMetricDefinition.TOTAL_COMPLETIONS, //
                PredefinedMetricDefinition.SUCCESSES, PredefinedMetricDefinition.FAILURES, //
                null, PredefinedMetricDefinition.FAILURE_RATE);
        // Built only when the set has the average can-duration column; extractSample checks for
        // null before using it.
        if (_metric_index[PredefinedMetricDefinition.TYPE_AVG_CAN_DUR] >= 0) {
            _can_duration_calc = new MinAveMaxCalculator(_set_def, null, null, PredefinedMetricDefinition.AVG_CAN_DUR, null, null);
        } else {
            _can_duration_calc = null;
        }
    }

    public synchronized void addUser() {
        // The user count is a level, not a per-interval count: extractSample writes it without
        // clearing it.
        _users++;
        if (_child != null) {
            _child.addUser();
        }
    }

    public synchronized void removeUser() {
        _users--;
        if (_child != null) {
            _child.removeUser();
        }
    }

    public synchronized void startTestcase(final long start_ns) {
        _wait_calc.resourceStartedAt(start_ns);
        if (_child != null) {
            _child.startTestcase(start_ns);
        }
    }

    public synchronized void finishTestcase(final long start_ns, final long end_ns, final long size, final boolean isOk, final boolean completedOk) {
        // Every finished testcase counts toward wait time and success or failure; duration and
        // size are recorded only when completedOk, which is also the completed flag, so
        // completions and recorded durations rise together.
        _wait_calc.resourceFinishedAt(start_ns, end_ns);
        _success_fail_calc.record(completedOk, isOk);
        if (completedOk) {
            _duration_calc.recordDurationMs(start_ns, end_ns);
            _size_calc.record(size);
        }
        if (_child != null) {
            _child.finishTestcase(start_ns, end_ns, size, isOk, completedOk);
        }
    }

    // The finish of pages within a testcase is ignored here.
    public void finishPage(final long start_ns, final long end_ns, final boolean isOk) {
    }

    @Override
    public synchronized SampleIdWrapper extractSample(final long deltaT) {
        final ISample sample = new Sample(_set_def.getNumberDefinitions());
        // Elapsed time and users are written through setOptionalMetric with indexes that are -1
        // when the set lacks them.
        sample.setOptionalMetric(_metric_index[PredefinedMetricDefinition.TYPE_ELAPSED_TIME], deltaT);
        sample.setOptionalMetric(_metric_index[PredefinedMetricDefinition.TYPE_USERS], _users);
        _wait_calc.extract(sample);
        if (_success_fail_calc.getCompletions() > 0) {
            final int averageSpeedColumn = _metric_index[PredefinedMetricDefinition.TYPE_AVG_SPEED];
            // Totals are read before either calculator resets: size total 12,000 with duration
            // total 400 gives 12,000 * 1000 / 400 = 30,000.
            final long totalDuration = _duration_calc.getTotalRecorded();
            if (averageSpeedColumn >= 0 && totalDuration > 0) {
                final long bytesPerSec = _size_calc.getTotalRecorded() * 1000L / totalDuration;
                sample.setMetric(averageSpeedColumn, bytesPerSec);
            }
            // Without completions these calculators are not extracted; they record only alongside
            // a completion, so there is nothing new for them to report.
            _size_calc.extractAndReset(sample);
            _duration_calc.extractAndReset(sample);
        }
        _success_fail_calc.extractAndReset(sample);
        // Can attempts are per interval: written, then zeroed.
        sample.setOptionalMetric(_metric_index[PredefinedMetricDefinition.TYPE_CAN_ATTEMPTS], _can_attempts);
        _can_attempts = 0;
        if (_can_duration_calc != null) {
            _can_duration_calc.extractAndReset(sample);
        }
        return new SampleIdWrapper(sample, _set_def.getSetId());
    }

    @Override
    public synchronized ProfileEntryMetricAccumulator getChild() {
        return _child;
    }

    @Override
    public synchronized void setChild(final MetricAccumulator newChild) {
        if (newChild == null) {
            _child = null;
        } else if (!(newChild instanceof ProfileEntryMetricAccumulator)) {
            throw new IllegalArgumentException("child must be instanceof ProfileEntryMetricAccumulator, not a " + newChild.getClass().getName());
        } else {
            _child = (ProfileEntryMetricAccumulator) newChild;
            // Users, size, wait, duration and success/fail state are copied so the child continues
            // from the current values; can attempts and the can-duration calculator are not
            // copied.
            _child._users = _users;
            _child._size_calc.copyStateFrom(_size_calc);
            _child._wait_calc.copyStateFrom(_wait_calc);
            _child._duration_calc.copyStateFrom(_duration_calc);
            _child._success_fail_calc.copyStateFrom(_success_fail_calc);
            _child._test_start_time = _test_start_time;
        }
    }

    @Override
    public void setTestStartTime(final long testStartTime) {
        _test_start_time = testStartTime;
    }

    public ProfileEntryMetricSetDefinition getSetDefinition() {
        return _set_def;
    }

    private int _users = 0;
    private final MinAveMaxCalculator _duration_calc;
    private final MinAveMaxCalculator _size_calc;
    private final AverageWaitTimeCalculator _wait_calc;
    private final SuccessFailCompletionCalculator _success_fail_calc;
    private final MinAveMaxCalculator _can_duration_calc;
    private ProfileEntryMetricAccumulator _child = null;
    private long _test_start_time = 0;
    private int _can_attempts = 0;
    private ProfileEntryMetricSetDefinition _set_def;
    /**
     * Indexed by the predefined metric type ids, so those ids must stay below 156.
     */
    private int _metric_index[] = new int[156];
}
