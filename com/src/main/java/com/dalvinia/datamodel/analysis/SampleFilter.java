package com.dalvinia.datamodel.analysis;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

/**
 * One acceptance test for samples, combined by LoadtestAnalysisFilter, where any rejection drops
 * the sample.
 */
public abstract class SampleFilter
	{
	/**
	 * Returns true if sample is to be accepted based on the filter.
	 * @param context
	 * @return
	 */
	// boolean.ACCEPTSAMPLE
	public abstract boolean acceptSample(MetricSetDefinition mset_def, IMetricSet metric_set, ISample sample, LoadtestAnalysisContext context);
	
	/**
	 * Description of the filter for displaying in the UI.
	 * @return
	 */
	public abstract String getDescription();
	}
