/*
 * Derives user levels from the plateau steps of the test plan. For each plateau, getLevels scans
 * the test summary samples whose whole sample period falls inside the step window and takes the
 * lowest and highest TOTAL_USERS among them. It adds that pair as a single value or a range,
 * unless an equal level is already listed. When no plateau yields samples, it returns one range
 * from 0 to the maximum users to analyze.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity;

import com.aldelix.trainer.model.testplan.IHumanReadableTestPlanStep;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;

import java.util.ArrayList;
import java.util.List;

public class StepAnalysisUserLevelSelector extends UserLevelSelector
{
  public StepAnalysisUserLevelSelector()
  {
  }

	@Override
	public List<UserLevel> getLevels(LoadtestResult result)
	{
    int sample_period = result.getLoadProfile().getSamplePeriod();
		ArrayList<UserLevel> levels = new ArrayList<UserLevel>();
		
    for(IHumanReadableTestPlanStep step : result.getTestPlanSteps())
    {
      if (!step.isPlateau())
      	continue;
      // stop at the first step reaching into the ramp down when ramp down is excluded from analysis
      if ((result.getStartTime()+step.getStartTimeMillis()+step.getDurationMillis()) >= result.getRampdownTime() &&
      		result.getAnalysisSettings().isIgnoreRampdownInUserAnalysisEnabled())
      	break;
      
  		MetricSetMap metricSetMap = result.getMetricSetMap();
  		MetricSetDefinition summarydef = result.getDefinition().getTestSummaryDefinition();
  		IMetricSet metricset = metricSetMap.getSet(summarydef.getSetId());

  		int elapsed_idx = summarydef.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
  		int total_users_idx = summarydef.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS);
  		
  		int minusers = Integer.MAX_VALUE;
  		int maxusers = Integer.MIN_VALUE;
  		
  		// The step start is truncated to whole seconds, so 60400 ms becomes 60000.
  		long startOfStep = ((step.getStartTimeMillis() / 1000) * 1000);
  		for(int i=0;i < metricset.getNumberSamples();i++)
  		{
  			ISample s = metricset.getSample(i);
  			Number measured_time = (Number)s.getMetric(elapsed_idx);
  			// A sample qualifies when it starts at or after the step start and its last
  			// millisecond (time plus period minus one) lies within the step end. With start 60000,
  			// duration 120000 and period 5000, a sample at 175000 fits (179999), but one at 176000
  			// does not.
  			if (measured_time.longValue() >= startOfStep && (measured_time.longValue()+sample_period-1) <= (startOfStep+step.getDurationMillis()))
  			{
          Number users = (Number)s.getMetric(total_users_idx);
  				if (users.intValue() < minusers)
  					minusers = users.intValue();
  				if (users.intValue() > maxusers)
  					maxusers = users.intValue();
  			}
  		}
  		if (minusers == Integer.MAX_VALUE)
  		{
    		for(int i=0;i < metricset.getNumberSamples();i++)
    		{
    			ISample s = metricset.getSample(i);
    			Number time = (Number)s.getMetric(elapsed_idx);
    			if (time.longValue() >= startOfStep && (time.longValue()+sample_period-1) <= (startOfStep+step.getDurationMillis()))
    			{
            Number users = (Number)s.getMetric(total_users_idx);
    				if (users.intValue() < minusers)
    					minusers = users.intValue();
    				if (users.intValue() > maxusers)
    					maxusers = users.intValue();
    			}
    		}
  		}
  		// Both sentinels must have moved, which means at least one sample matched. Equal extremes
  		// give a single-value level.
  		if (minusers != Integer.MAX_VALUE && maxusers != Integer.MIN_VALUE)
  		{
  			UserLevel level = null;
  			if (minusers == maxusers)
  			{
  				level = new UserLevel(minusers);
  			}
  			else
  			{
  				level = new UserLevel(minusers, maxusers);
  			}
  			// The duplicate check relies on UserLevel.equals, so plateaus with the same bounds add
  			// only one level.
  			if (!levels.contains(level))
  				levels.add(level);
  		}
    }
		if (levels.size() == 0)
		{
			UserLevel level = new UserLevel(0, result.getMaxUsersToAnalyze());
			levels.add(level);
		}
		
		return levels;
	}
}
