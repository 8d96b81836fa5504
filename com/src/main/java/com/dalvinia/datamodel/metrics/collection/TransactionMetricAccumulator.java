/*
 * Accumulates per-interval transaction metrics during playback and turns them into a Sample each
 * time extractSample is called. The constructor looks up where each metric sits in the set
 * definition once, and builds calculators for TTFB, duration, size, wait time, success and
 * failure, and optionally CAN duration. startTransaction and finishTransaction feed these
 * calculators and two counters, then pass the same call to an optional child of the same class, so
 * every accumulator in a chain sees every event. extractSample writes the values into a new sample
 * and resets the per-interval counters; these three methods are synchronized on the instance.
 */
package com.dalvinia.datamodel.metrics.collection;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.TransactionMetricSetDefinition;
import com.dalvinia.trainer.playback.TransactionTerminationState;
import com.dalvinia.trainer.playback.UrlState;

import java.util.Arrays;

public class TransactionMetricAccumulator implements MetricAccumulator {
    /**
     * Constructor
     * @param set_def transaction definition set
     */
    public TransactionMetricAccumulator (TransactionMetricSetDefinition set_def)
    {
        _set_def = set_def;
        // Slots that are not looked up below stay -1, which marks a metric as absent from this
        // set; the CAN calculator check and the average speed check in extractSample both test for
        // an index of at least zero.
        Arrays.fill(_metric_index, -1); // accumulate indices but do it now for speed
        _metric_index[PredefinedMetricDefinition.TYPE_ELAPSED_TIME] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
        _metric_index[PredefinedMetricDefinition.TYPE_COMPLETIONS] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.COMPLETIONS);
        _metric_index[PredefinedMetricDefinition.TYPE_SUCCESSES] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.SUCCESSES);
        _metric_index[PredefinedMetricDefinition.TYPE_TOTAL_COMPLETIONS] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_COMPLETIONS);
        _metric_index[PredefinedMetricDefinition.TYPE_FAILURES] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.FAILURES);
        _metric_index[PredefinedMetricDefinition.TYPE_SIZE_TOTAL] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.SIZE_TOTAL);
        _metric_index[PredefinedMetricDefinition.TYPE_SIZE_AVG] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.SIZE_AVG);
        _metric_index[PredefinedMetricDefinition.TYPE_AVG_SPEED] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.AVG_SPEED);

        _metric_index[PredefinedMetricDefinition.TYPE_TRANSACTIONS_ABANDONED] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.TRANSACTIONS_ABANDONED);

        _metric_index[PredefinedMetricDefinition.TYPE_CAN_ATTEMPTS] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.CAN_ATTEMPTS);
        _metric_index[PredefinedMetricDefinition.TYPE_AVG_CAN_DUR] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.AVG_CAN_DUR);


        _ttfb_calc = LongSampleCalculator.createCalculator(_set_def,
                PredefinedMetricDefinition.MIN_TTFB,
                PredefinedMetricDefinition.AVG_TTFB,
                PredefinedMetricDefinition.MAX_TTFB,
                PredefinedMetricDefinition.TTFB_STANDARD_DEVIATION);
        _duration_calc = LongSampleCalculator.createCalculator(_set_def,
                PredefinedMetricDefinition.MIN_DUR,
                PredefinedMetricDefinition.AVG_DUR,
                PredefinedMetricDefinition.MAX_DUR,
                PredefinedMetricDefinition.DURATION_STANDARD_DEVIATION);
        // Only the average and total are wired up, so this calculator fills SIZE_AVG and
        // SIZE_TOTAL and never a min or max size.
        _size_calc = new MinAveMaxCalculator(_set_def, null, null,
                PredefinedMetricDefinition.SIZE_AVG,
                null,
                PredefinedMetricDefinition.SIZE_TOTAL);
        _wait_calc = new AverageWaitTimeCalculator(_set_def);
        // TOTAL_COMPLETIONS is passed here as a running total, alongside the per-interval
        // COMPLETIONS.
        _success_fail_calc = new SuccessFailCompletionCalculator(_set_def,
                PredefinedMetricDefinition.COMPLETIONS,
                PredefinedMetricDefinition.TOTAL_COMPLETIONS,
                PredefinedMetricDefinition.SUCCESSES,
                PredefinedMetricDefinition.FAILURES,
                null, // Failure Hits not Relevant
                PredefinedMetricDefinition.FAILURE_RATE);

        // The CAN duration calculator exists only when the set defines AVG_CAN_DUR; otherwise it
        // is null, and each use checks for null first.
        if (_metric_index[PredefinedMetricDefinition.TYPE_AVG_CAN_DUR] >= 0) {
            _can_duration_calc = new MinAveMaxCalculator(_set_def, null, null, PredefinedMetricDefinition.AVG_CAN_DUR,
                    null, null);
        }
        else {
            _can_duration_calc = null;
        }
    }//TransactionMetricAccumulator constructor

    /**
     * Start a transaction with the beginning nano time
     * @param nano_time beginning nano time
     */
    public synchronized void startTransaction (long nano_time)
    {
        // The start is recorded in nanoseconds; it pairs with resourceFinishedAt in
        // finishTransaction, which receives the UrlState nano start and stop times.
        _wait_calc.resourceStartedAt(nano_time);
        if (_child != null)
        {
            _child.startTransaction(nano_time);
        }
    }

    /**
     * Indicate that a transaction finished
     * @param stats transaction state statistics
     * @param termination_state how the transaction terminated
     */
    public synchronized void finishTransaction (UrlState stats, TransactionTerminationState termination_state)
    {
        // Wait time is updated for every transaction, abandoned ones included, before the
        // termination state is examined.
        _wait_calc.resourceFinishedAt(stats.getNanoTimeAtStart(), stats.getNanoTimeAtStop());
        if (termination_state != TransactionTerminationState.ABANDONED) {
            // Abandoned transactions never reach the success/failure calculator. A transaction
            // counts as a success only when its state is SUCCESS, while completeness comes from
            // the UrlState.
            _success_fail_calc.record(stats.isCompleteHit(), termination_state == TransactionTerminationState.SUCCESS);
            if (stats.isCANTransactionExecuted()) {
                ++_can_attempts;
            }

            // Only complete hits feed the TTFB, duration and size calculators, so partial
            // transfers do not affect their minimums, averages or totals.
            if (stats.isCompleteHit()) {
                _ttfb_calc.record(stats.getTTFBMs());
                _duration_calc.record(stats.getDurationMs());
                _size_calc.record(stats.getBytesTransfered());
                if (stats.isCANTransactionExecuted() && _can_duration_calc != null) {
                    _can_duration_calc.record(stats.getCANDuration());
                }
            }//if
        }
        else {
            ++_transactions_abandoned;
        }// if .. else

        // The child is updated after this accumulator, while this accumulator's lock is still
        // held.
        if (_child != null) {
            _child.finishTransaction(stats, termination_state);
        }
    }// finishTransaction

    /**
     * Create a sample containing all of the metrics
     * @param sample_time sample timestamp
     * @return a SampleIdWrapper
     */
    @Override
    public synchronized SampleIdWrapper extractSample(long sample_time) {
        ISample sample = new Sample(_set_def.getNumberDefinitions());
        sample.setOptionalMetric(_metric_index[PredefinedMetricDefinition.TYPE_ELAPSED_TIME], sample_time);
        _wait_calc.extract(sample);

        // When there are no completions, the speed and the TTFB, duration and size calculators are
        // skipped entirely: those metrics are not written to the sample and those calculators are
        // not reset.
        if (_success_fail_calc.getCompletions() > 0) {
            int avg_speed_index = _metric_index[PredefinedMetricDefinition.TYPE_AVG_SPEED];
            if (avg_speed_index >= 0) {
                // Both totals must be read before extractAndReset below clears them. For example,
                // 50000 bytes over a total of 2000 ms gives 50000 * 1000 / 2000 = 25000 bytes per
                // second, using long division that truncates. A zero total duration leaves the
                // speed at 0.
                long total_duration = _duration_calc.getTotalRecorded();
                long speed = 0;
                if (total_duration > 0) {
                    // bytes per second
                    speed = _size_calc.getTotalRecorded() * 1000L / total_duration;
                }
                sample.setMetric(avg_speed_index, speed);
            }//if

            _ttfb_calc.extractAndReset(sample);
            _duration_calc.extractAndReset(sample);
            _size_calc.extractAndReset(sample);
        }
        // This runs after getCompletions has been read above, so the completions check sees the
        // interval's values before they are reset.
        _success_fail_calc.extractAndReset(sample);

        sample.setOptionalMetric(_metric_index[PredefinedMetricDefinition.TYPE_TRANSACTIONS_ABANDONED], _transactions_abandoned);  // Aborted Transactions
        // The abandoned count covers one interval only, so it is zeroed once written.
        _transactions_abandoned = 0;

        sample.setOptionalMetric(_metric_index[PredefinedMetricDefinition.TYPE_CAN_ATTEMPTS], _can_attempts);
        _can_attempts = 0;

        if (_can_duration_calc != null) {
            _can_duration_calc.extractAndReset(sample);
        }

        return new SampleIdWrapper(sample, _set_def.getSetId());
    }

    /**
     * Retrieve the child accumulator
     * @return child accumulator
     */
    public MetricAccumulator getChild() {
        return _child;
    }

    /**
     * Assign child accumulator
     * @param child accumulator
     */
    public void setChild(MetricAccumulator child) {
        if (child == null)
        {
            _child = null;
        }
        else
        {
            if (!(child instanceof TransactionMetricAccumulator))
            {
                // Forwarding calls the child's startTransaction and finishTransaction through this
                // class's own fields, so any other accumulator type is rejected.
                throw new IllegalArgumentException ("child must be instanceof TransactionMetricAccumulator, not a " + child.getClass().getName());
            }

            // The child takes over the wait, size, duration and success/failure state, so it
            // continues where the parent left off. The TTFB and CAN duration calculators and the
            // abandoned and CAN counters are not copied, so the child keeps its own values for
            // those.
            _child = (TransactionMetricAccumulator) child;
            // start any calculators in the middle of the chain
            _child._wait_calc.copyStateFrom(_wait_calc);
            _child._size_calc.copyStateFrom   (_size_calc);
            _child._duration_calc.copyStateFrom(_duration_calc);
            _child._success_fail_calc.copyStateFrom(_success_fail_calc);
        }
    }//setChild

    /**
     * Assign the test start time for this accumulator
     * @param test_start_time test start time
     */
    public void setTestStartTime (long test_start_time)
    {
        // this accumulator does not need the test start time
    }//setTestStartTime

    /**
     * Retrieve the transaction metric set definition
     * @return Transaction Metric Set Definition
     */
    public TransactionMetricSetDefinition getSetDefinition()
    {
        return _set_def;
    }//getSetDefinition

    private final LongSampleCalculator _ttfb_calc;
    private final MinAveMaxCalculator  _can_duration_calc;
    private final MinAveMaxCalculator  _duration_calc;
    private final MinAveMaxCalculator  _size_calc;
    private final AverageWaitTimeCalculator _wait_calc;
    private final SuccessFailCompletionCalculator _success_fail_calc;

    /**
     * Per-interval counters, incremented in finishTransaction and zeroed in extractSample.
     */
    private int _transactions_abandoned = 0;
    private int _can_attempts = 0;

    /**
     * Null when no chain is attached; every forwarding call checks for null first.
     */
    private TransactionMetricAccumulator _child;
    private TransactionMetricSetDefinition _set_def;
    /**
     * The array is indexed by the TYPE_ constants, so each constant used in the constructor must
     * be below the array length of 156.
     */
    private int[] _metric_index = new int[156]; // collapses dimension by metric id
}// TransactionMetricAccumulator
