/*
 * Judges page durations against duration goals by counting, across all samples fed to analyze, how
 * many individual page durations are at or under the goal's maximum and how many pages there were
 * in total. getResult passes when the passing share reaches the configured fraction. It fails,
 * naming the page duration detail metric, when the share falls short, and reports not evaluated
 * when no pages were counted. init clears both counters so the instance can be reused for another
 * set of samples.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.methods;

import com.aldelix.util.NumberUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.goals.DurationGoal;
import com.dalvinia.datamodel.goals.PerformanceGoal;
import com.dalvinia.datamodel.metrics.DurationDetailMetric;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalysisResult;

import java.util.List;

public class DetailedPageDurationAnalyzer extends BaseAnalyzer
{
    /**
     * Fraction of pages that must pass, such as 0.9; getName also shows it as a percentage.
     */
    private float _pass_percent;

    public DetailedPageDurationAnalyzer(float pass_percent)
    {
        _pass_percent = pass_percent;
    }

    public String getName()
    {
        return NumberUtil.formatFractionAsPercent1DecimalDigitOptional(_pass_percent) + " " +
               TextFactory.getText("of_Pages");
    }

    public String getId()
    {
        return PredefinedMetricDefinition.PAGE_DURATION_DETAIL.getId();
    }

    public void init()
    {
        _passes = 0;
        _total = 0;
    }

    public PerformanceAnalysisResult getResult()
    {
        if (_total == 0)
        {
            //No Samples eligible for this goal.
            return new PerformanceAnalysisResult(PerformanceAnalysisResult.Status.NOT_EVALUATED);
        }
        else
        {
            // The minimum is rounded up; for example 7 pages at 0.9 gives 6.3, so all 7 must pass.
            int min_pass = (int)Math.ceil(_total * _pass_percent);
            if (_passes >= min_pass)
            {
                return new PerformanceAnalysisResult(PerformanceAnalysisResult.Status.PASSED);
            }
            else
            {
                return new PerformanceAnalysisResult(PerformanceAnalysisResult.Status.FAILED,
                                                     PredefinedMetricDefinition.PAGE_DURATION_DETAIL.getName());
            }
        }
    }

    public void analyze(MetricSetDefinition measure,
                        ISample sample,
                        List<PerformanceGoal> goals)
    {
        for(PerformanceGoal goal : goals)
        {
            //This goal class cannot handle other goal types
            if (!(goal instanceof DurationGoal))
            {
                continue;
            }
            DurationGoal dr_goal = (DurationGoal)goal;

            // The metric is looked up the same way for every goal, so a missing value here is
            // missing for all of them and the loop stops.
            Object value = sample.getMetric(measure.findDefinitionIndex(PredefinedMetricDefinition.PAGE_DURATION_DETAIL));
            if (value == null)
            {
                //Bad sample to evaluate.
                break;
            }

            if (!(value instanceof DurationDetailMetric))
            {
                throw new IllegalArgumentException("Expect the PAGE_DURATION_DETAIL to be a DurationDetailMetric.  It is: " + value.getClass().getName());
            }

            // Each DurationGoal in the list adds this sample's pages again, so with two duration
            // goals one page counts twice in the total and is checked against each goal's maximum.
            DurationDetailMetric dur_detail = (DurationDetailMetric)value;

            //Store the total number of pages seen.
            _total += dur_detail._duration.length;

            //Count the number of hits that are below the level.
            for (int duration : dur_detail._duration)
            {
                // A duration equal to the maximum counts as passing; with a 2000 maximum,
                // durations 1500, 2000 and 2500 give two passes out of three.
                if (duration <= dr_goal.getMaxDuration())
                {
                    ++_passes;
                }
            }
        }
    }

    private int _passes = 0;
    private int _total = 0;
}
