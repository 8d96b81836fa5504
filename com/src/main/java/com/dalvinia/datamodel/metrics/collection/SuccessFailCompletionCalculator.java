package com.dalvinia.datamodel.metrics.collection;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

/**
 * Counts completions, successes and failures between extracts and keeps running totals of
 * completions and failures across extracts. extractAndReset writes all of them, plus a failure
 * rate, into a sample. Column indexes are looked up once at construction, and copyStateFrom lets
 * another instance carry on from the same counts.
 */
public class SuccessFailCompletionCalculator {

    /**
     * Calculate completions, successes, and failures
     * @param metricSetDefinition definition containing the below metrics
     * @param comps can be null
     * @param tot_comps can be null
     * @param succs can be null
     * @param fails can be null
     * @param tot_fails can be null
     * @param fail_rate can be null
     */
    public SuccessFailCompletionCalculator(final MetricSetDefinition metricSetDefinition, final MetricDefinition comps, final MetricDefinition tot_comps, final MetricDefinition succs, final MetricDefinition fails,
            final MetricDefinition tot_fails, final MetricDefinition fail_rate) {
        super();
        _completions_index = metricSetDefinition.findDefinitionIndex(comps);
        _total_completions_index = metricSetDefinition.findDefinitionIndex(tot_comps);
        _successes_index = metricSetDefinition.findDefinitionIndex(succs);
        _failures_index = metricSetDefinition.findDefinitionIndex(fails);
        _total_failures_index = metricSetDefinition.findDefinitionIndex(tot_fails);
        _failure_rate_index = metricSetDefinition.findDefinitionIndex(fail_rate);
    }

    public void record(final boolean completed, final boolean success) {
        // Success and failure depend on the success flag alone, whether or not the item completed,
        // so successes plus failures counts every call while completions counts only completed
        // ones.
        if (completed) {
            _completions++;
            _total_completions++;
        }
        if (success) {
            _successes++;
        } else {
            _failures++;
            _total_failures++;
        }
    }

    public void extractAndReset(final ISample sample) {
        sample.setOptionalMetric(_completions_index, _completions);
        sample.setOptionalMetric(_total_completions_index, _total_completions);
        sample.setOptionalMetric(_successes_index, _successes);
        sample.setOptionalMetric(_failures_index, _failures);
        sample.setOptionalMetric(_total_failures_index, _total_failures);
        // 1 failure and 3 successes give 1 / 4 = 0.25; with no outcomes since the last extract the
        // rate is not written.
        if (_failure_rate_index >= 0) {
            final long totalCompleted = _failures + _successes;
            if (totalCompleted > 0) {
                final float failureRate = (float) _failures / totalCompleted; // possible precision loss
                sample.setMetric(_failure_rate_index, failureRate);
            }
        }
        // Only the per-interval counters are zeroed; total completions and total failures keep
        // growing across extracts.
        _completions = 0;
        _successes = 0;
        _failures = 0;
    }

    /**
     * Copies all five counters, leaving this instance's column indexes unchanged.
     */
    public void copyStateFrom(final SuccessFailCompletionCalculator other) {
        this._completions = other._completions;
        this._total_completions = other._total_completions;
        this._successes = other._successes;
        this._failures = other._failures;
        this._total_failures = other._total_failures;
    }

    public long getCompletions() {
        return _completions;
    }

    private long _completions;
    private long _total_completions;
    private long _successes;
    private long _failures;
    private long _total_failures;
    int _completions_index;
    int _total_completions_index;
    int _successes_index;
    int _failures_index;
    int _total_failures_index;
    int _failure_rate_index;
}
