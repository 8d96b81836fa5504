/*
 * Collects per-page wait, success and failure, duration, size and duration-detail figures for one
 * page-step metric set and turns them into a sample on each extractSample call. startPage and
 * finishPage feed the calculators under this object's lock and then repeat the call on an optional
 * child accumulator, which setChild seeds with copies of the current state. A size calculator
 * exists only for page sets, and a duration detail builder only when the set has that column.
 * extractSample reads the totals it needs before each calculator resets itself, so the order of
 * those calls matters.
 */
package com.dalvinia.datamodel.metrics.collection;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.PageMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.PageStepMetricSetDefinition;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class PageMetricAccumulator implements MetricAccumulator {

    public PageMetricAccumulator(final PageStepMetricSetDefinition metricSetDefinition) {
        super();
        _set_def = metricSetDefinition;
        // one slot per metric id, -1 where the set lacks the metric
        Arrays.fill(_metric_index, -1);
        // Only the ids listed here get a lookup; every other slot keeps -1.
        _metric_index[PredefinedMetricDefinition.TYPE_ELAPSED_TIME] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
        _metric_index[PredefinedMetricDefinition.TYPE_COMPLETIONS] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.COMPLETIONS);
        _metric_index[PredefinedMetricDefinition.TYPE_SUCCESSES] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.SUCCESSES);
        _metric_index[PredefinedMetricDefinition.TYPE_TOTAL_COMPLETIONS] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_COMPLETIONS);
        _metric_index[PredefinedMetricDefinition.TYPE_FAILURES] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.FAILURES);
        _metric_index[PredefinedMetricDefinition.TYPE_SIZE_TOTAL] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.SIZE_TOTAL);
        _metric_index[PredefinedMetricDefinition.TYPE_SIZE_AVG] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.SIZE_AVG);
        _metric_index[PredefinedMetricDefinition.TYPE_AVG_SPEED] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.AVG_SPEED);
        _metric_index[PredefinedMetricDefinition.TYPE_PAGE_DURATION_DETAIL] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.PAGE_DURATION_DETAIL);
        // The builder exists only when the set has the detail column, so later code tests the
        // builder for null instead of the index.
        if (_metric_index[PredefinedMetricDefinition.TYPE_PAGE_DURATION_DETAIL] >= 0) {
            _duration_detail_builder = new DurationDetailBuilder();
        }

        _duration_calc = LongSampleCalculator.createCalculator(_set_def, //
                PredefinedMetricDefinition.MIN_DUR, PredefinedMetricDefinition.AVG_DUR, //
                PredefinedMetricDefinition.MAX_DUR, PredefinedMetricDefinition.DURATION_STANDARD_DEVIATION);
        // Only full page sets get a size calculator; with null repeat, min and max definitions it
        // reports just the average and total size.
        if (_set_def instanceof PageMetricSetDefinition) {
            _size_calc = new MinAveMaxCalculator(_set_def, null, null, //
                    PredefinedMetricDefinition.SIZE_AVG, null, PredefinedMetricDefinition.SIZE_TOTAL);
        } else {
            _size_calc = null;
        }
        _wait_calc = new AverageWaitTimeCalculator(_set_def);
        _success_fail_calc = new SuccessFailCompletionCalculator(_set_def,
                PredefinedMetricDefinition.COMPLETIONS, PredefinedMetricDefinition.TOTAL_COMPLETIONS, //
                PredefinedMetricDefinition.SUCCESSES, PredefinedMetricDefinition.FAILURES, //
                null, PredefinedMetricDefinition.FAILURE_RATE);
    }

    /**
     * The test start time is used to place duration details on the test timeline
     * @param testStartTime milliseconds since the epoch (January 1, 1970 UTC)
     */
    @Override
    public void setTestStartTime(final long testStartTime) {
        _test_start_time = testStartTime;
    }

    public synchronized void startPage(final long start_ns) {
        // The page is marked as started for the wait-time calculator first, then the child gets
        // the same call so both stay in step.
        _wait_calc.resourceStartedAt(start_ns);
        if (_child != null) {
            _child.startPage(start_ns);
        }
    }

    public synchronized void finishPage(final long start_ns, final long end_ns, final long sizeIn, final boolean isOk, final boolean completedOk) {
        _wait_calc.resourceFinishedAt(start_ns, end_ns);
        // completedOk is passed as the completed flag, so completions rise exactly when the
        // duration and size calculators below record a value.
        _success_fail_calc.record(completedOk, isOk);
        if (completedOk) {
            _duration_calc.recordDurationMs(start_ns, end_ns);
            if (_size_calc != null) {
                _size_calc.record(sizeIn);
            }
            if (_duration_detail_builder != null) {
                // The detail entry holds the wall-clock offset from the test start time and the
                // page duration converted from nanoseconds to milliseconds; with no start time set
                // the offset is measured from zero.
                _duration_detail_builder.addDuration(System.currentTimeMillis() - _test_start_time, TimeUnit.NANOSECONDS.toMillis(end_ns - start_ns));
            }
        }
        if (_child != null) {
            _child.finishPage(start_ns, end_ns, sizeIn, isOk, completedOk);
        }
    }

    @Override
    public synchronized SampleIdWrapper extractSample(final long elapsedTimeMils) {
        final ISample sample = new Sample(_set_def.getNumberDefinitions());
        sample.setMetric(_metric_index[PredefinedMetricDefinition.TYPE_ELAPSED_TIME], elapsedTimeMils);
        _wait_calc.extract(sample);
        // Duration, size, speed and detail figures are written only when a page completed since
        // the last extract.
        if (_success_fail_calc.getCompletions() > 0) {
            final int averageSpeedColumn = _metric_index[PredefinedMetricDefinition.TYPE_AVG_SPEED];
            if (averageSpeedColumn >= 0 && _size_calc != null) {
                final long totalTime = _duration_calc.getTotalRecorded();
                if (totalTime > 0) {
                    // Computed before the calculators reset, because extractAndReset clears their
                    // totals: size total 50,000 with duration total 2,500 gives 50,000 * 1000 /
                    // 2,500 = 20,000.
                    final long bytesPerSec = _size_calc.getTotalRecorded() * 1000L / totalTime;
                    sample.setMetric(averageSpeedColumn, bytesPerSec);
                }
            }
            _duration_calc.extractAndReset(sample);
            if (_size_calc != null) {
                _size_calc.extractAndReset(sample);
            }
            if ((_duration_detail_builder != null) && _duration_detail_builder.getNumberDurations() > 0) {
                sample.setMetric(_metric_index[PredefinedMetricDefinition.TYPE_PAGE_DURATION_DETAIL], _duration_detail_builder.buildMetric());
            }
        }
        // Runs after the completions check above, since it zeroes the count that check reads.
        _success_fail_calc.extractAndReset(sample);
        return new SampleIdWrapper(sample, _set_def.getSetId());
    }

    @Override
    public MetricAccumulator getChild() {
        return _child;
    }

    @Override
    public void setChild(final MetricAccumulator newChild) {
        // A null child just detaches; any other type is rejected because the state copy below
        // reaches into this class's private calculators.
        if (newChild == null) {
            _child = null;
        } else if (!(newChild instanceof PageMetricAccumulator)) {
            throw new IllegalArgumentException("child must be instanceof PageMetricAccumulator, not a " + newChild.getClass().getName());
        } else {
            _child = (PageMetricAccumulator) newChild;
            // The child takes over this accumulator's current counts and totals rather than its
            // own, so its figures carry on from this point.
            _child._wait_calc.copyStateFrom(_wait_calc);
            if (_child._size_calc != null) {
                _child._size_calc.copyStateFrom(_size_calc);
            }
            _child._duration_calc.copyStateFrom(_duration_calc);
            _child._success_fail_calc.copyStateFrom(_success_fail_calc);
            if (_duration_detail_builder != null) {
                // The child is given a new builder made from this one; with no builder here the
                // child keeps whatever it had.
                _child._duration_detail_builder = new DurationDetailBuilder(_duration_detail_builder);
            }
            _child._test_start_time = _test_start_time;
        }
    }

    public PageStepMetricSetDefinition getSetDefinition() {
        return _set_def;
    }

    ///////////////////////////////////////////////////////////////////////////
    //                              Instance data
    private DurationDetailBuilder _duration_detail_builder = null;

    private final MinAveMaxCalculator _duration_calc;
    private final MinAveMaxCalculator _size_calc;
    private final AverageWaitTimeCalculator _wait_calc;
    private final SuccessFailCompletionCalculator _success_fail_calc;
    private PageMetricAccumulator _child = null;
    private long _test_start_time = 0;
    private PageStepMetricSetDefinition _set_def;
    /**
     * Indexed by the predefined metric type ids, so those ids must stay below 156.
     */
    private int _metric_index[] = new int[156];
}
