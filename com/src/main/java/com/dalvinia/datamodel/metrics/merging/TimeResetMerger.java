package com.dalvinia.datamodel.metrics.merging;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;

/**
 * Keeps only the last sample of the source set, stamps it with the current elapsed time
 * and moves it into the target set.
 */
public class TimeResetMerger extends SingleSetMerger
{
	public TimeResetMerger(final IMetricSet target, final IMetricSet source,
        final long results_start_timestamp, final int elapsed_time_id)
	{
		super(target, source);
		_results_start_timestamp = results_start_timestamp;
		_elapsed_time_id = elapsed_time_id;
	}

	@Override
	public int mergeSamples()
	{
		int merged = 0;
		ISample last = _source_set.getLastSample();
		if (last != null)
		{
			// Every source sample is dropped, so a set with several samples ends up empty and only
			// the last one reaches the target.
			_source_set.removeAllSamples();
			// The sample keeps its other metrics; only elapsed time is overwritten with
			// milliseconds since the results started.
			last.setMetric(_elapsed_time_id, System.currentTimeMillis() - _results_start_timestamp);
			_target_set.addSample(last);
			merged++;			
		}
		// Returns 1 when a sample was moved and 0 when the source set was empty.
		return merged;
	}

	protected final long _results_start_timestamp;
	protected final int _elapsed_time_id;
}
