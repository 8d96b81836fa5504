package com.dalvinia.datamodel.analysis;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Combines sample filters with AND logic: a sample is kept only if every filter accepts it.
 */
public class LoadtestAnalysisFilter
	{
	/**
	 * Returns true if sample passes all of its filters.
	 * @param context
	 * @return
	 */
	// boolean.ACCEPTSAMPLE
	public boolean acceptSample(MetricSetDefinition mset_def, IMetricSet metric_set, ISample sample, LoadtestAnalysisContext context)
		{
		Iterator<SampleFilter> at = _filters.iterator();
		// Stops at the first rejecting filter, so later filters are not consulted; with no filters
		// every sample is accepted.
		while (at.hasNext())
			{
			SampleFilter filter = at.next();
			if (!filter.acceptSample(mset_def, metric_set, sample, context))
				{
				return(false);
				}
			}
		return(true);
		}
	
	/**
	 * Add a filter to sample processing.  Any filter can cause
	 * the sample to be rejected.
	 * @param filter to be added to filters
	 */
	// void.ADDFILTER
	public void addFilter(SampleFilter filter)
		{
		_filters.add(filter);
		}
	
	/**
	 * Filters run in the order they were added.
	 */
	public List<SampleFilter> _filters = new ArrayList<SampleFilter>();
	}
