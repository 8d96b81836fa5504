/*
 * Rejects samples whose elapsed-time metric exceeds a fixed end time; a sample exactly at that
 * time passes.
 */
package com.dalvinia.datamodel.analysis;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;

public class TimeRangeSampleFilter extends SampleFilter
	{
	public TimeRangeSampleFilter(long end_time)
		{
		_end_time = end_time;
		}
	
	public boolean acceptSample(MetricSetDefinition mset_def, IMetricSet metric_set,
			ISample sample, LoadtestAnalysisContext context)
		{
		// The metric is found by its index in the set definition and read as a Number.
		Number elapsed_time_ms = (Number)sample.getMetric(mset_def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME));
		if (elapsed_time_ms.longValue() > _end_time)
			{
			return(false);
			}
		return(true);
		}

	public String getDescription()
		{
		return(null);
		}

	private long _end_time;
 	}
