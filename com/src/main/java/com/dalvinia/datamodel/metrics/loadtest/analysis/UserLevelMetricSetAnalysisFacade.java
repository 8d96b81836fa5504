/*
 * Wraps a metric set as its per-user-level merge. The constructor derives a new definition from
 * the given one, merges the set across the test analysis's user levels with the load test result,
 * and installs both through setData.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.merging.UserLevelMergedMetricSetFactory;

import java.util.List;

public class UserLevelMetricSetAnalysisFacade
	extends MetricSetAnalysisFacade
{

	public UserLevelMetricSetAnalysisFacade(
			LoadtestAnalysisFacade testAnalysis, MetricSetDefinition definition,  IMetricSet metricSet
	)
	{
		MetricSetDefinition newdef=new MetricSetDefinition(
			0,
			definition);
		List userlevels=testAnalysis.getAnalysisUserLevels();
		IMetricSet newset=new UserLevelMergedMetricSetFactory(userlevels).
			createMergedMetricSet(
				newdef,
				metricSet,
				testAnalysis.getResult());
		this.setData(newdef,newset);
	}

}
