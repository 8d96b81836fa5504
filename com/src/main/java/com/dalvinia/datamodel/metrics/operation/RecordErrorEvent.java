/*
 * Records a playback error into a test's summary set. The error is added to the error list of the
 * latest sample at or before the error time, or a new sample holding it is added. The event form
 * finds its live service when it runs and takes the modification lock.
 */
package com.dalvinia.datamodel.metrics.operation;

import com.aldelix.trainer.model.PlaybackError;
import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.collection.TestSummaryMetricAccumulator;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Add an error to the current test.
 */
public class RecordErrorEvent extends LockedMetricEvent
{
	public RecordErrorEvent(final SaveSchedulingPriority priority, final PlaybackError e, final LiveMetricService service)
	{
		super(priority);
		_error = e;
		_test_service = service;
	}

	@Override
	protected void runLocked()
	{
		super.runLocked();
		recordError(getService().getTest(), _error);
	}

	public static boolean recordError(final LoadtestResult test, final com.aldelix.util.Error e)
	{
		final TestSummaryMetricDefinition test_summary_def = test.getDefinition().getTestSummaryDefinition();
		final IMetricSet set = test.getMetricSetMap().getSet(test_summary_def.getSetId());
		final int error_list_index = test_summary_def.findDefinitionIndex(PredefinedMetricDefinition.ERROR_LIST);
		// Without an error list metric there is nowhere to keep the error, so false is returned
		// and the set is left unchanged.
		if (error_list_index < 0)
		{
			Debug.log.out("RecordErrorEvent - test results not configured to store errors");
			return false;
		}
		boolean add_sample = true;
		ISample error_sample = TestSummaryMetricAccumulator.createEmptySample(test);
		final int elapsed_index = test_summary_def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
		if (elapsed_index >= 0)
		{
			// store the error in the existing sample at or before the error time, if there is one
			error_sample.setMetric(elapsed_index, e.getTime());
			final int index = set.findIndexFor(error_sample);
			// A result of -1 means insertion point 0, so no earlier sample exists and the new
			// sample is kept; a non-negative index is an exact time match.
			if (index != -1)
			{
				// A negative result encodes ~insertion point: -4 gives insertion point 3, so
				// sample 2, the last one before the error time, gets the error.
				final int sample_index = index < 0 ? ~index - 1 : index;
				error_sample = set.getSample(sample_index);
				add_sample = false;
			}
			else
				Debug.log.out("RecordErrorEvent - recording engine error without any prior samples to store it in, creating pseudo-sample");
		}
		storeError(error_sample, error_list_index, e);
		boolean stored = true;
		// Only a newly created sample is added; an existing sample was updated in place, so true
		// is returned.
		if (add_sample)
			stored = set.addSample(error_sample);
		return stored;
	}

	@SuppressWarnings("unchecked")
    private static void storeError(final ISample sample, final int error_list_index, final com.aldelix.util.Error error)
	{
		final Collection<Object> metric = (Collection<Object>)sample.getMetric(error_list_index);
		int new_size = 1;
		if (metric != null)
		{
			try
            {
				// The size is counted before the add, so if the collection refuses the add, the
				// copy below is sized for the old errors plus one.
				new_size += metric.size();
				metric.add(error);
				return;
            }
            catch(final UnsupportedOperationException e)
            {
	            // unmodifiable collection, copy it below
            }
		}
		final List<Object> errors = new ArrayList<Object>(new_size);
		if (metric != null)
			errors.addAll(metric);
		errors.add(error);
		sample.setMetric(error_list_index, errors);
	}

	protected final PlaybackError _error;
	private final LiveMetricService _test_service;

	private LiveMetricService getService()
	{
		// When no service was given, the instance that is active when the event runs is used, not
		// the one active when it was built.
		LiveMetricService test_service = _test_service;
		if (test_service == null)
			test_service = LiveMetricService.getActiveInstance();
		return test_service;
	}
}
