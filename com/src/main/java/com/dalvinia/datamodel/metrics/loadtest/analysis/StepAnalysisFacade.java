package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.aldelix.util.DateUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.goals.NoPageDurationGoal;
import com.dalvinia.datamodel.goals.PageDurationGoal;
import com.dalvinia.datamodel.goals.PerformanceGoal;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.StepMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalysisMetricSetFactory;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;

import java.util.ArrayList;

/**
 * Provides facade interfaces to interact with a single step for an aggregate or detailed report.
 */

public class StepAnalysisFacade extends PageStepAnalysisFacade {
	
    private Step _step;
        
    /**
     * Creates a new step metric facade for the given step and other model items.
     * @param our_definition step metric set definition
     * @param our_data set of metrics for this step
     * @param testcase testcase model item
     * @param number number of the step within its profile entry
     * @param loadtest load test analysis facade
     * @param profile profile entry analysis facade
     */
    public StepAnalysisFacade(StepMetricSetDefinition our_definition, 
            IMetricSet our_data, SteppedTestcase testcase, int number,
            LoadtestAnalysisFacade loadtest, ProfileEntryAnalysisFacade profile) {
        super(our_definition, our_data, testcase, number, loadtest, profile);
        // The step is captured at construction. getStep uses it as the lookup key and as a
        // fallback.
        _step = our_definition.getStep();
    }

    /**
     * Gets the baseline duration as a formatted string.
     * @return baseline duration for the step or n/a label
     */
    @Override
    public String getBaselineDuration() {
        // A negative duration means no baseline was recorded.
        if ( getStep().getDuration() < 0 ) {
            return "n/a";
        }
        return DateUtil.toDurationString(getStep().getDuration(), 2);
    }
    
    /**
     * Gets the performance goal as a formatted string.
     * @return maximum duration in a formatted string, or not available label
     */
    @Override
    public String getPerformanceGoal() {
        PageDurationGoal goal = _testcase.getDurationGoal(getStep());
        if (goal instanceof NoPageDurationGoal)
            return TextFactory.getText("n/a");
        return DateUtil.toDurationString(goal.getMaxDuration(), 2);
    }
    
    /**
     * Gets the baseline duration for the step.
     * @return baseline duration, or 0 if none
     */
    @Override
    public long getBaselineDurationValue() {
        // If the duration is null, the method returns 0 instead of throwing.
        Long dur = getStep().getDuration();
        return dur != null ? dur.longValue() : 0;
    }
    
    /**
     * Gets the baseline duration for the step as an unformatted string.
     * @return always the not available label
     */
    @Override
    public String getBaselineDurationUnformatted() {
        return "n/a";
    }
    
    /**
     * Gets the URL of the step.
     * @return always the not available label
     */
    public String getUrl() {
        return "n/a";
    }

    /**
     * Gets the name of the step.
     * @return step name
     */
    @Override
    public String getName() {
        return getStep().getDescription();
    }

    /**
     * Goals for a step are keyed by the step object, not by a URL.
     */
    @Override
    public Object getPerformanceGoalTarget() {
        return getStep();
    }
    
    @Override
    protected IMetricSet createPerformanceGoalMetricSet(ArrayList<PerformanceGoal> goals, MetricSetDefinition def) {
        // The cast holds because every step facade is built with a SteppedTestcase.
        return PerformanceAnalysisMetricSetFactory.analyzePerformance(def, 
                getUserLevelMetricSetDefinition(), getUserLevelMetricSet(), (SteppedTestcase)_testcase, getStep(), goals);
    }
    
    /**
     * Gets a reference to the actual step object (since the testcase may have since changed the actual step).
     * @return current step, or the original step if the testcase no longer has it
     */
    private Step getStep() {
    	// Looks up the step by ID in the current testcase so edits made after the report was built
    	// are reflected. If the step has since been removed, the captured step is used.
    	Step step = ((SteppedTestcase)getTestcase()).getStep(_step.toStepID());
        if ( step == null ) {
            step = _step;
        }
        return step;
    }
}
