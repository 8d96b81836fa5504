package com.dalvinia.datamodel.metrics.loadtest.analysis.goals;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalysisMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalysisResult;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalysisResult.Status;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel;

import java.util.ArrayList;
import java.util.List;

public class PerformanceGoalUserLevelSummary {

	public PerformanceGoalUserLevelSummary(UserLevel userlevel)
	{
		_level = userlevel;
	}
	public void analyze(Object item, MetricSetDefinition metricset_definition, IMetricSet metricset)
	{
		int definition_index = metricset_definition.findDefinitionIndex(PredefinedMetricDefinition.USER_LEVEL);
		for(int i=0; i<metricset.getNumberSamples(); i++)
		{
			ISample sample = metricset.getSample(i);
			UserLevel sample_userlevel = (UserLevel)sample.getMetric( definition_index );
			if(sample_userlevel.equals(_level))
			{
				// OK, we have a sample for this user level...determine whether one or more
				//	analysis failed. If any failed, we can score this item as a failure.
				for(int j=0; j < metricset_definition.getNumberDefinitions(); j++)
				{
					MetricDefinition metric_definition = metricset_definition.getDefinition( j );
					if(metric_definition instanceof PerformanceAnalysisMetricDefinition)
					{
						PerformanceAnalysisResult result = (PerformanceAnalysisResult)sample.getMetric( j );
						if(result.getStatus() == Status.NOT_EVALUATED)
						{
							_not_evaled++;
							_items_not_evaled.add(item);
							return;
						}
						else if(result.getStatus() == Status.FAILED)
						{
							_failures++;
							_items_failed.add(item);
							return;
						}
					}
				}
			}
		}
		
		// If we made it here, we didn't fail or get not-evaluated, so we must have passed!
		_passes++;
	}
	public int getNumberItemsPassed() {
		return _passes;
	}
	public int getNumberItemsFailed() {
		return _failures;
	}
	public int getNumberItemsNotEvaluated() {
		return _not_evaled;
	}
	@Override
	public String toString()
	{
		return "Users: " + _level + ", passed=" + _passes + ", failed=" + _failures + ", n/a=" + _not_evaled;
	}
	public UserLevel getUserLevel() {
		return _level;
	}
	public List<Object> getItemsFailed()
	{
		return _items_failed;
	}
	public List<Object> getItemsNotEvaluated()
	{
		return _items_not_evaled;
	}
	
	private UserLevel _level;
	private int _passes = 0;
	private int _failures = 0;
	private int _not_evaled = 0;

	List<Object> _items_failed = new ArrayList<Object>();
	List<Object> _items_not_evaled = new ArrayList<Object>();
}
