package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity;

import com.dalvinia.datamodel.goals.PerformanceGoal;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

import java.util.List;

/**
 * Compares a source data sample against some goal to determine whether the sample is within limits.
 * For example, overall Loadtest Failure Rate, VU Page Download Times and User Transaction Times
 * must all be inside a goal to determine a user capacity limit.
 *
 * Before each sample is analyzed, 'init()' is called to reset the analyzer. Then 'analyze()' is
 * called for each source sample contributing to it, and 'getResult()' returns the outcome.
 */
public interface PerformanceAnalyzer {

	/** Called when a collection of samples is about to be analyzed. */
	public void init();

	/** Analyze a sample for performance goal compliance, which can be stored for later retrieval by getResult(). */
	public void analyze(MetricSetDefinition source_sample_definition, ISample source_sample, List<PerformanceGoal> goals);

	/** Returns the analysis result for the provided statistics. */
	public PerformanceAnalysisResult getResult();

	/** Short name describing what is being measured. */
	public String getName();
	
	public String getDescription();
	
	/** A constant ID for the analyzer. */
	public String getId();
}
