package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.Debug;
import com.dalvinia.datamodel.goals.NoPageDurationGoal;
import com.dalvinia.datamodel.goals.NoTransactionDurationGoal;
import com.dalvinia.datamodel.goals.PageDurationGoal;
import com.dalvinia.datamodel.goals.PerformanceGoal;
import com.dalvinia.datamodel.goals.TransactionDurationGoal;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.PageAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.PageStepAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.PerformanceAnalysisResultRenderer;
import com.dalvinia.datamodel.metrics.loadtest.analysis.ProfileEntryAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.TransactionAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalysisResult.Status;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the PerformanceAnalyzers named in an analysis set definition and builds one result sample
 * per source sample, with columns in that definition's order.
 */
public class PerformanceAnalysisMetricSetFactory {

	//=======================================================================
	public static MetricSetDefinition createMetricSetDefinition(List<PerformanceAnalyzer> analyzers)
	{
		MetricSetDefinition metricset_definition = new MetricSetDefinition(0);
		// USER_LEVEL comes first and has no analyzer. When the results are built, its value is
		// copied from the source sample instead.
		metricset_definition.addDefinition(PredefinedMetricDefinition.USER_LEVEL);

		for (PerformanceAnalyzer analyzer : analyzers)
		{
			metricset_definition.addDefinition(new PerformanceAnalysisMetricDefinition(analyzer.getId(), analyzer.getName(), analyzer.getDescription(), Color.BLACK, 
					false, PerformanceAnalysisResultRenderer.INSTANCE, analyzer));
		}
		return metricset_definition;
	}

	//=======================================================================
	/** Creates a new MetricSet containing all of the PerformanceAnalysisResults. 
	 * @param performance_analysis_definition Defines the PerformanceAnalyzers to be run (the metrics will be laid out in same order)
	 * @param source_samples_definition Defines the source samples to be analyzed, which must include the UserLevel
	 * @param source_samples The source samples for analysis.
	 * @param testcase needed to determine which transaction goals to apply
	 * @param page the page being evaluated.
	 * @param transaction the transaction being evaluated.
	 * @param goals the set of goals which ALL must be met by this Transaction. 
	 */
	public static IMetricSet analyzePerformance(MetricSetDefinition performance_analysis_definition, MetricSetDefinition source_samples_definition, 
			IMetricSet source_samples, HTTPTestCase testcase, WebPage page, HttpTransaction transaction, ArrayList<PerformanceGoal> goals)
	{
		IMetricSet result = new MetricSet(performance_analysis_definition);
		for(ISample source_sample : source_samples.getSampleList())
		{
			// The Analyzers save information for all samples into a common data structure. Thus, it is 
			//	necessary to clear the data for each new sample to be analyzed.
			clearMethods( performance_analysis_definition );
			// A null transaction means the page is analyzed, with its duration goal taken from the
			// testcase.
			if(transaction==null)
				analyzeSample(performance_analysis_definition, source_samples_definition, source_sample, goals, testcase, page);
			else
				analyzeSample(performance_analysis_definition, source_samples_definition, source_sample, goals, testcase, transaction);
				
			// Create a sample consisting of all the results...and make sure
			//	all the results were entered in the same order as the metric set definition.
			ISample goal_compliance_sample = buildPerformanceGoalComplianceSample(performance_analysis_definition, source_samples_definition, source_sample);
			result.addSample(goal_compliance_sample);
		}
		return result;
	}

	//=======================================================================
	public static IMetricSet analyzePerformance(MetricSetDefinition performance_analysis_definition, MetricSetDefinition source_samples_definition, 
			IMetricSet user_sample_set, SteppedTestcase testcase, Step step, ArrayList<PerformanceGoal> durationGoals)
	{
		IMetricSet result = new MetricSet(performance_analysis_definition);
		for(ISample source_sample : user_sample_set.getSampleList())
		{
			// The Analyzers save information for all samples into a common data structure. Thus, it is 
			//	necessary to clear the data for each new sample to be analyzed.
			clearMethods( performance_analysis_definition );
			analyzeSample(performance_analysis_definition, source_samples_definition, source_sample, durationGoals, testcase, step);
				
			// Create a sample consisting of all the results...and make sure
			//	all the results were entered in the same order as the metric set definition.
			ISample goal_compliance_sample = buildPerformanceGoalComplianceSample(performance_analysis_definition, source_samples_definition, source_sample);
			result.addSample(goal_compliance_sample);
		}
		return result;
	}
	public static IMetricSet analyzePerformance(MetricSetDefinition performance_analysis_definition, ProfileEntryAnalysisFacade profileentry_analysis_facade, 
			List<PerformanceGoal> page_goals, List<PerformanceGoal> transaction_goals)
	{
		IMetricSet result = new MetricSet(performance_analysis_definition);
		// The sample count comes from the first page, so an empty page list throws. Every page and
		// transaction metric set must have at least this many samples, because getSample(i) is
		// read from each.
		int number_samples = profileentry_analysis_facade.getPages().get(0).getUserLevelMetricSet().getNumberSamples();
		ITestcase testcase = profileentry_analysis_facade.getProfileEntry().getITestcase();
		for(int i=0; i<number_samples; i++)
		{
			// The Analyzers save information for all samples into a common data structure. Thus, it is 
			//	necessary to clear the data for each new sample to be analyzed.
			clearMethods( performance_analysis_definition );

			// For each page in the Profile Entry, for each sample, generate an analysis across all the goals.
			ISample source_sample = null;
			MetricSetDefinition source_metricset_definition = null;
			for(PageStepAnalysisFacade page_step_analysis_facade : profileentry_analysis_facade.getPages())
			{
				// If there's a performance goal for this Page, add it to the analysis.
				PageDurationGoal pageduration_goal = testcase.getDurationGoal( page_step_analysis_facade.getPerformanceGoalTarget() );
				// A page with no duration goal is left out of the analysis entirely, so page_goals
				// are not applied to it either.
				if(! (pageduration_goal instanceof NoPageDurationGoal))
				{
					source_sample = page_step_analysis_facade.getUserLevelMetricSet().getSample( i );
					source_metricset_definition = page_step_analysis_facade.getUserLevelMetricSetDefinition();
					analyzeSample(performance_analysis_definition, source_metricset_definition, source_sample, page_goals, testcase, page_step_analysis_facade.getPerformanceGoalTarget());
				}
				
				if(page_step_analysis_facade instanceof PageAnalysisFacade)
				{
					// Now do the same for any Transactions for this page.
					PageAnalysisFacade pageanalysis_facade = (PageAnalysisFacade)page_step_analysis_facade;
					for(TransactionAnalysisFacade transaction_analysis_facade : pageanalysis_facade.getTransactions())
					{
						source_sample = transaction_analysis_facade.getUserLevelMetricSet().getSample( i );
						source_metricset_definition = transaction_analysis_facade.getUserLevelMetricSetDefinition();
						// A profile entry with PageAnalysisFacade pages must hold an HTTPTestCase,
						// otherwise this cast throws.
						analyzeSample(performance_analysis_definition, source_metricset_definition, source_sample, transaction_goals, (HTTPTestCase)testcase, transaction_analysis_facade.getTransaction());
					}
				}
			}

			// If nothing was analyzed for sample i, no result sample is added. The result can then
			// have fewer samples than number_samples, and later indices shift. Any copied columns
			// come from the last source sample analyzed.
			if(source_metricset_definition!=null)
			{
				// Create a sample consisting of all the results...and make sure
				//	all the results were entered in the same order as the metric set definition.
				ISample goal_compliance_sample = buildPerformanceGoalComplianceSample(performance_analysis_definition, source_metricset_definition, source_sample);
				result.addSample(goal_compliance_sample);
			}
		}
		return result;
	}

	public static IMetricSet analyzePerformance(MetricSetDefinition performance_analysis_definition, LoadtestAnalysisFacade loadtest_analysis_facade)
	{
		IMetricSet result = new MetricSet(performance_analysis_definition);
		int number_samples = loadtest_analysis_facade.getUserLevelMetricSet().getNumberSamples();
		List<PerformanceGoal> loadtest_goals = new ArrayList<PerformanceGoal>();
		// The failure rate goal is the only loadtest-wide goal. Without it no samples are produced
		// and the result is empty.
		if(loadtest_analysis_facade.getResult().getParentProfile().getFailureRateGoal()!=null)
			loadtest_goals.add( loadtest_analysis_facade.getResult().getParentProfile().getFailureRateGoal() );
		for(int i=0; i<number_samples; i++)
		{
			// The Analyzers save information for all samples into a common data structure. Thus, it is 
			//	necessary to clear the data for each new sample to be analyzed.
			clearMethods( performance_analysis_definition );

			// If there are loadtest-wide goals, analyze the loadtest sample against them.
			ISample source_sample = null;
			MetricSetDefinition source_metricset_definition = null;
			if(loadtest_goals.size()>0)
			{
				source_sample = loadtest_analysis_facade.getUserLevelMetricSet().getSample( i );
				source_metricset_definition = loadtest_analysis_facade.getUserLevelMetricSetDefinition();
				analyzeSample(performance_analysis_definition, source_metricset_definition, source_sample, loadtest_goals);
			}

			if(source_metricset_definition!=null)
			{
				// Create a sample consisting of all the results...and make sure
				//	all the results were entered in the same order as the metric set definition.
				ISample goal_compliance_sample = buildPerformanceGoalComplianceSample(performance_analysis_definition, source_metricset_definition, source_sample);
				result.addSample(goal_compliance_sample);
			}
		}
		return result;
	}

	private static void analyzeSample(MetricSetDefinition performance_analysis_definition, MetricSetDefinition source_samples_definition, ISample source_sample,
			List<PerformanceGoal> goals, ITestcase testcase, Object page_or_transaction)
	{
		// The duration goal is appended to the caller's list only for this analysis and then
		// removed, so the list must be mutable. remove(Object) drops the first equal element, and
		// an exception from an analyzer leaves the goal in the list.
		PageDurationGoal pageduration_goal = testcase.getDurationGoal( page_or_transaction );
		if(pageduration_goal instanceof NoPageDurationGoal)
			pageduration_goal = null;
		else
			goals.add( pageduration_goal );
		
		analyzeSample(performance_analysis_definition, source_samples_definition, source_sample, goals);

		if(pageduration_goal!=null)
			goals.remove( pageduration_goal );
	}

	private static void analyzeSample(MetricSetDefinition performance_analysis_definition, MetricSetDefinition source_samples_definition, ISample source_sample,
			List<PerformanceGoal> goals, HTTPTestCase testcase, HttpTransaction transaction)
	{
		// If there's a goal for this transaction, include it in the analysis while analyzing.
		TransactionDurationGoal transaction_goal = testcase.getTransactionDurationGoal( transaction );
		// Same add-then-remove handling of the caller's goal list as for page duration goals.
		if(transaction_goal instanceof NoTransactionDurationGoal)
			transaction_goal = null;
		else
			goals.add( transaction_goal );
		
		analyzeSample(performance_analysis_definition, source_samples_definition, source_sample, goals);

		if(transaction_goal!=null)
			goals.remove( transaction_goal );
	}

	private static void analyzeSample(MetricSetDefinition performance_analysis_definition, MetricSetDefinition source_samples_definition, ISample source_sample,
			List<PerformanceGoal> goals)
	{
		// Every analyzer sees the same goal list. Columns without an analyzer, such as USER_LEVEL,
		// are skipped here.
		int analyzers = performance_analysis_definition.getNumberDefinitions();
		for(int i=0; i<analyzers; i++)
		{
			MetricDefinition metric_definition = performance_analysis_definition.getDefinition( i );
			if(metric_definition instanceof PerformanceAnalysisMetricDefinition)
			{
				PerformanceAnalyzer analyzer = ((PerformanceAnalysisMetricDefinition)metric_definition).getAnalyzer();
				// Analyzers keep state until their next init, so several calls for one sample
				// combine into a single result.
				analyzer.analyze(source_samples_definition, source_sample, goals);
			}
		}
	}

	/** Creates a new Sample consisting of all the results of all the PerformanceAnalyis entries. */
	private static ISample buildPerformanceGoalComplianceSample(MetricSetDefinition performance_analysis_definition, 
			MetricSetDefinition source_samples_definition, ISample source_sample)
	{
		int analyzers = performance_analysis_definition.getNumberDefinitions();
		// Result column i always matches definition i of the analysis set.
		ISample goal_compliance_sample = new Sample(analyzers);
		for(int i=0; i<analyzers; i++)
		{
			MetricDefinition metric_definition = performance_analysis_definition.getDefinition( i );
			if(metric_definition instanceof PerformanceAnalysisMetricDefinition)
			{
				PerformanceAnalyzer analyzer = ((PerformanceAnalysisMetricDefinition)metric_definition).getAnalyzer();
				goal_compliance_sample.setMetric(i, analyzer.getResult());
			}
			else
			{
				// Also copy over any 'extra' metrics - that did not have an analysis defined - 
				//	like UserLevel
				int source_mdi = source_samples_definition.findDefinitionIndex( metric_definition );
				Object source_value = source_sample.getMetric(source_mdi);
				goal_compliance_sample.setMetric(i, source_value);
			}
		}
		return goal_compliance_sample;
	}

	private static void clearMethods(MetricSetDefinition performance_analysis_definition)
	{
		for(MetricDefinition metric_definition : performance_analysis_definition.getDefinitionList())
		{
			if(metric_definition instanceof PerformanceAnalysisMetricDefinition)
			{
				PerformanceAnalyzer analyzer = ((PerformanceAnalysisMetricDefinition)metric_definition).getAnalyzer();
				// init drops what was gathered for the previous sample.
				analyzer.init();
			}
		}
	}

	/**
	 * Source samples are matched by index, so every source must list the same user levels in the
	 * same order. The two source lists are read in parallel and must be the same length.
	 */
	public static IMetricSet mergePerformanceAnalysis(MetricSetDefinition master_definition, List<MetricSetDefinition> source_metricset_definitions, List<IMetricSet> source_metricsets) 
	{
		IMetricSet result = new MetricSet(master_definition);
		
		// For each MetricSet...
		for(int ms_index = 0; ms_index<source_metricset_definitions.size(); ms_index++)
		{
			MetricSetDefinition source_metricset_definition = source_metricset_definitions.get(ms_index);
			IMetricSet source_metricset = source_metricsets.get( ms_index );
			
			// For each Sample...
			for(int sample_index = 0; sample_index < source_metricset.getNumberSamples(); sample_index++)
			{
				ISample source_sample = source_metricset.getSample( sample_index );

				// If we initially don't have a sample in the result object, and gathering source samples requires
				//	multiple hops (as in the MTC environment) then we might not be able to just copy the metrics
				//	because the other samples may be missing metrics. Therefore, we must create a new Sample
				//	with a consensus set of definitions, and we can merge data into that later.
				ISample sample = null;
				// The first source to reach this index creates the merged sample. Later sources
				// merge into it.
				if( result.getNumberSamples() <= sample_index)
				{
					sample = new Sample(master_definition.getNumberDefinitions());
					for(int dst_master_definition_index = 0; dst_master_definition_index < master_definition.getNumberDefinitions(); dst_master_definition_index++)
					{
						// For now, we DO know that either a MetricSetDefinition contains a certain metric,
						//	or it doesn't...they cannot 'partially' contain a metric or other weirdness.
						MetricDefinition definition = master_definition.getDefinition( dst_master_definition_index );
						if(definition.equals(PredefinedMetricDefinition.USER_LEVEL))
						{
							// Each source metric set is expected to have the same user levels, so any source will work...
							int source_mdi = source_metricset_definition.findDefinitionIndex( PredefinedMetricDefinition.USER_LEVEL );
							// A source without USER_LEVEL would yield -1 here, which is not
							// checked.
							Object source_userlevel = source_sample.getMetric( source_mdi );
							sample.setMetric(dst_master_definition_index, source_userlevel);
						}
						else
						{
							// Every analysis column starts as NOT_EVALUATED, so the merge below
							// always finds a result to compare against, never null.
							sample.setMetric(dst_master_definition_index, new PerformanceAnalysisResult(Status.NOT_EVALUATED));
						}
					}
					result.addSample( sample );
				}
				else
				{
					// No need to make the sample from scratch, just use the one from master
					sample = result.getSample( sample_index );
				}

				// At this point, we're guaranteed 'sample' has the correct number of metrics
				//	in the same order as the master_definition. Perform the merge.
				for(int src_metric_index = 0; src_metric_index < master_definition.getNumberDefinitions(); src_metric_index++)
				{
					int src_master_definition_index = source_metricset_definition.findDefinitionIndex( master_definition.getDefinition( src_metric_index ) );
					if(src_master_definition_index==-1)
					{
						// Skip any definition not found in the source set.
						continue;
					}
					else
					{
						Object source_metric = source_sample.getMetric( src_master_definition_index );
						// A null source value leaves the merged value unchanged.
						if(source_metric==null) continue;
						if(source_metric instanceof PerformanceAnalysisResult)
						{
							// If it failed in any one source, it is failed for this sample; otherwise
							//	a pass in any one source marks it as passed.
							PerformanceAnalysisResult source_analysis_metric = (PerformanceAnalysisResult)source_metric;
							// This cast assumes the master column holds a
							// PerformanceAnalysisResult, which holds for every column built above
							// except USER_LEVEL.
							PerformanceAnalysisResult result_sample_metric = (PerformanceAnalysisResult)sample.getMetric( src_metric_index );
							// Net priority is FAILED over PASSED over NOT_EVALUATED. Among
							// failures, the last source processed wins. PASSED never replaces
							// FAILED.
							switch(source_analysis_metric.getStatus())
							{
							case NOT_EVALUATED:
								// Skip
								break;
							case PASSED:
								// If it currently is 'not evaluated', then take the analysis, otherwise it was
								//	already marked as PASSED or FAILED.
								if( ((PerformanceAnalysisResult)sample.getMetric( src_metric_index )).getStatus() == Status.NOT_EVALUATED)
									sample.setMetric( src_metric_index, source_analysis_metric);
								break;
							case FAILED:
								// If it previously passed, or wasn't evaluated, mark it as failed.
								if( result_sample_metric.getStatus() == Status.PASSED || 
									result_sample_metric.getStatus() == Status.NOT_EVALUATED )
									sample.setMetric( src_metric_index, source_analysis_metric);
								// Always overwrite what's in there with the latest failure, so that the latest 
								//	copy carries the most recent failure description.
								sample.setMetric( src_metric_index, source_analysis_metric);
								break;
							}
						}
						else if(source_metric instanceof UserLevel)
						{
							// Already copied above...
							continue;
						}
						else
						{
							// Log rather than throw, so an unexpected type doesn't abort the analysis.
							Debug.log.out("PerformanceAnalysisMetricSetFactory.mergePerformanceAnalysis() - unexpected type in Sample: "+source_metric.getClass().getSimpleName()+"="+source_metric);
						}
					}
				}
			}
		}
		return result;
	}
}
