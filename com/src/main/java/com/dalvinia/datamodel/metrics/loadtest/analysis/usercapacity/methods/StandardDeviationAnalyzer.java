/*
 * Fails a duration goal when a sample's average duration plus a fixed number of standard
 * deviations exceeds the goal's maximum, so spread in durations counts against the goal as well as
 * the mean. The multiplier is set at construction and also forms the localized name, which serves
 * as both name and id. Samples are fed through analyze, and the first failure makes later calls
 * return early. getResult turns the two flags into not evaluated, passed or failed, and init
 * clears them for reuse.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.methods;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.goals.DurationGoal;
import com.dalvinia.datamodel.goals.PerformanceGoal;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalysisResult;

import java.util.List;

//StandardDeviationAnalyzer is used to analyze goals where the metric is available as average
//and standard deviation, for example, AVG_DUR and DURATION_STANDARD_DEVIATION.
public class StandardDeviationAnalyzer extends BaseAnalyzer
{
    public StandardDeviationAnalyzer(int num_std_deviations)
    {
        _num_std_deviations = num_std_deviations;
        // For a multiplier of 2 the name reads as the Avg text, then + 2, then the Std_Dev text.
        _name = TextFactory.getText("Avg") + " + " + num_std_deviations + " " + TextFactory.getText("Std_Dev");
    }

    public String getName()
    {
        return _name;
    }

    public String getId()
    {
        return _name;
    }

    public void init()
    {
        _failed = false;
        _evaluated = false;
    }

    public PerformanceAnalysisResult getResult()
    {
        if (!_evaluated)
        {
            return new PerformanceAnalysisResult(
                PerformanceAnalysisResult.Status.NOT_EVALUATED
                );
        }
        else if (!_failed)
        {
            return new PerformanceAnalysisResult(
                PerformanceAnalysisResult.Status.PASSED
                );
        }
        else
        {
            return new PerformanceAnalysisResult(
                PerformanceAnalysisResult.Status.FAILED,
                PredefinedMetricDefinition.DURATION_STANDARD_DEVIATION.getName()
                );
        }
    }

    public void analyze(MetricSetDefinition measure,
                        ISample sample,
                        List<PerformanceGoal> goals)
    {
        if (_failed)
        {
            //Once a goal has failed, it stays failed.
            //no more analysis necessary.
            return;
        }

        for(PerformanceGoal goal : goals)
        {
            //This goal class cannot handle other goal types
            if (!(goal instanceof DurationGoal))
            {
                continue;
            }
            DurationGoal dr_goal = (DurationGoal)goal;

            Object avg_value = sample.getMetric
                (measure.findDefinitionIndex(PredefinedMetricDefinition.AVG_DUR));
            Object stddev_value = sample.getMetric
                (measure.findDefinitionIndex(PredefinedMetricDefinition.DURATION_STANDARD_DEVIATION));
            // Both metrics are needed for the sum; if either is absent the sample is skipped for
            // all goals and does not count as evaluated.
            if (avg_value == null || stddev_value == null)
            {
                //Bad sample to evaluate.
                break;
            }

            if (!(avg_value instanceof Long))
            {
                throw new IllegalArgumentException("Expect the AVG_DUR to be a Long.  It is: " +
                                                   avg_value.getClass().getName());
            }
            if (!(stddev_value instanceof Number))
            {
                throw new IllegalArgumentException("Expect the DURATION_STANDARD_DEVIATION to be a Long.  It is: " +
                                                   stddev_value.getClass().getName());
            }

            // if (avg + deviations * stddev) > goal, goal FAILS!
            int adjusted_value = (int)(((Long)avg_value).longValue() + ((Number)stddev_value).floatValue() * _num_std_deviations);
            // The sum is truncated to int first: average 1200 with deviation 150.4 and multiplier
            // 2 gives 1500.8, stored as 1500, which passes a 1500 maximum, while deviation 150.5
            // gives 1501 and fails.
            if (adjusted_value > dr_goal.getMaxDuration())
            {
                //The goal failed.
                _failed = true;
            }
            _evaluated = true;
        }
    }

    private boolean _failed = false;
    private boolean _evaluated = false;
    private String _name;
    /**
     * Number of standard deviations added to the average before comparing.
     */
    private int _num_std_deviations;
}
