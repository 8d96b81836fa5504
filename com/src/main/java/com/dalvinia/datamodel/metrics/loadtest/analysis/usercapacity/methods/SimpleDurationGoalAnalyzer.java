/*
 * Checks one numeric metric, chosen at construction, against each DurationGoal passed to analyze,
 * and records whether any sample's value went over the goal's maximum duration. After the first
 * failure, later samples are ignored until init resets the state. getResult normally reports not
 * evaluated when no sample held the metric. An analyzer built with null_passes set reports passed
 * in that case instead.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.methods;

import com.dalvinia.datamodel.goals.DurationGoal;
import com.dalvinia.datamodel.goals.PerformanceGoal;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalysisResult;

import java.util.List;

public class SimpleDurationGoalAnalyzer extends BaseAnalyzer
{
    public SimpleDurationGoalAnalyzer(MetricDefinition metric_def)
    {
        _metric_def = metric_def;
    }

    /**
     * With null_passes true, a run where no sample carried the metric counts as passed rather than
     * not evaluated; init does not reset this setting.
     */
    public SimpleDurationGoalAnalyzer(MetricDefinition metric_def, boolean null_passes)
    {
        _metric_def = metric_def;
        _null_passes = null_passes;
    }

    public String getName()
    {
        return _metric_def.getName();
    }

    public String getId()
    {
        return _metric_def.getId();
    }

    public void init()
    {
        _failed = false;
        _evaluated = false;
    }

    public PerformanceAnalysisResult getResult()
    {
        if (!_evaluated && !_null_passes)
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
                _metric_def.getName()
                );
        }
    }

    public void analyze(MetricSetDefinition measure,
                        ISample sample,
                        List<PerformanceGoal> goals)
    {
        if (_failed)
        {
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

            // Every goal reads the same metric, so a null here ends the goal loop for this sample
            // and leaves the evaluated flag unchanged.
            Object value = sample.getMetric(measure.findDefinitionIndex(_metric_def));
            if (value == null)
            {
                //Bad sample to evaluate.
                break;
            }

            if (!(value instanceof Number))
            {
                throw new IllegalArgumentException("Unexpected type encountered. Metric type is " + value.getClass().getName() + ". Was expecting a number.");
            }

            // intValue truncates before comparing, so 1500.9 against a maximum of 1500 becomes
            // 1500 and passes, while 1501 fails.
            if (((Number)value).intValue() > dr_goal.getMaxDuration())
            {
                //  OOPS!!! goal FAILED!!!!
                _failed = true;
            }
            _evaluated = true;
        }
    }

    private boolean _failed = false;
    private boolean _evaluated = false;
    private boolean _null_passes = false;
    private MetricDefinition _metric_def;
}
