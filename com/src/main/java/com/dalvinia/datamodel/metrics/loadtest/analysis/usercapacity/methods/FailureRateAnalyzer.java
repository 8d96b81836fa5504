/*
 * Checks a failure-rate metric, chosen at construction, against each FailureRateGoal passed to
 * analyze, and remembers whether any sample exceeded a goal's maximum rate. Once a failure is
 * seen, later samples are skipped, so the outcome can only move from passing to failed until init
 * clears the state. getResult reports not evaluated when no sample carried the metric. The name
 * and id come from the metric definition.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.methods;

import com.dalvinia.datamodel.goals.FailureRateGoal;
import com.dalvinia.datamodel.goals.PerformanceGoal;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalysisResult;

import java.util.List;

//FailureRateAnalyzer - class used to analyze results for failure rate goal.
public class FailureRateAnalyzer extends BaseAnalyzer
{
    public FailureRateAnalyzer(MetricDefinition metric_def)
    {
        _metric_def = metric_def;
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
                getName()
                );
        }
    }

    /**
     * Returns true both when every evaluated sample was within its rate and when nothing has been
     * evaluated yet; pair it with isItemEvaluated to tell these apart.
     */
    public boolean isCapacitySupported()
    {
        return !_failed;
    }

    public boolean isItemEvaluated()
    {
        return _evaluated;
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
            if (!(goal instanceof FailureRateGoal))
            {
                continue;
            }
            FailureRateGoal fr_goal = (FailureRateGoal)goal;

            // A null value means the sample lacks this metric for every goal, so the goal loop
            // stops without marking the analyzer evaluated.
            Object value = sample.getMetric(measure.findDefinitionIndex(_metric_def));
            if (value == null)
            {
                //This sample does not have the metric being sought
                break;
            }

            if (!(value instanceof Number))
            {
                throw new IllegalArgumentException("Unexpected type encountered. Metric type is " + value.getClass().getName() + ". Was expecting a number.");
            }

            _evaluated = true;
            // Only a rate above the maximum fails: with a maximum of 2, a rate of 2 passes and 3
            // fails.
            if (((Number)value).floatValue() > fr_goal.getMaxRate())
            {
                //Failure rate goal not satisfied.
                _failed = true;
            }
        }
    }

    private boolean _failed = false;
    private boolean _evaluated = false;
    private MetricDefinition _metric_def;
}
