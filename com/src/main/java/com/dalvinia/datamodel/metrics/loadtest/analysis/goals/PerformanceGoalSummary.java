package com.dalvinia.datamodel.metrics.loadtest.analysis.goals;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.datamodel.goals.NoPageDurationGoal;
import com.dalvinia.datamodel.goals.NoTransactionDurationGoal;
import com.dalvinia.datamodel.goals.PageDurationGoal;
import com.dalvinia.datamodel.goals.PerformanceGoal;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.PageAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.PageStepAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.ProfileEntryAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.TransactionAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;

import java.util.ArrayList;
import java.util.List;

public class PerformanceGoalSummary {
	
	public PerformanceGoalSummary(LoadtestAnalysisFacade loadtest_facade)
	{
		List<UserLevel>analysis_userlevels = loadtest_facade.getAnalysisUserLevels();
		_userlevel_summaries = new ArrayList<PerformanceGoalUserLevelSummary>();
		for(UserLevel userlevel : analysis_userlevels)
		{
			PerformanceGoalUserLevelSummary summary = new PerformanceGoalUserLevelSummary(userlevel);
			_userlevel_summaries.add(summary);
		}
		
		// The loadtest summary is based on the MetricSetDefinition that was defined
		//	in the LoadtestAnalysisFacade, since it is the only one that needs to
		//	be analyzed.
		if(loadtest_facade.getResult().getParentProfile().getFailureRateGoal()!=null)
		{
			MetricSetDefinition loadtest_definition = loadtest_facade.getPerformanceGoalMetricSetDefinition();
			IMetricSet loadtest_metrics = loadtest_facade.getPerformanceGoalMetricSet();
			for(PerformanceGoalUserLevelSummary userlevel_summary : _userlevel_summaries)
			{
				// Have each User Level summary analyze the loadtest results.
				userlevel_summary.analyze(loadtest_facade, loadtest_definition, loadtest_metrics);
			}
			_tests++;
		}

		// Each page, and each transaction within each page, has a MetricsDefinition that
		//	needs to be analyzed.
		for(ProfileEntryAnalysisFacade profileentry_facade : loadtest_facade.getProfileEntries())
		{
			for(PageStepAnalysisFacade page_facade : profileentry_facade.getPages())
			{
				// If there's a performance goal for this Page, add it to the analysis.
				ITestcase itestcase = profileentry_facade.getProfileEntry().getITestcase();
				PageDurationGoal pageduration_goal = itestcase.getDurationGoal( page_facade.getPerformanceGoalTarget() );
				if(! (pageduration_goal instanceof NoPageDurationGoal))
				{
					for(PerformanceGoalUserLevelSummary userlevel_summary : _userlevel_summaries)
					{
						userlevel_summary.analyze(page_facade, page_facade.getPerformanceGoalMetricSetDefinition(), page_facade.getPerformanceGoalMetricSet());
					}
					_pages++;
				}

				// Now do the same for any Transactions for this page.
				if(page_facade instanceof PageAnalysisFacade)
				{
					PageAnalysisFacade pageanalysis_facade = (PageAnalysisFacade)page_facade;
					for(TransactionAnalysisFacade transaction_facade : pageanalysis_facade.getTransactions())
					{
						HTTPTestCase httptc = (HTTPTestCase)profileentry_facade.getProfileEntry().getITestcase();
						PerformanceGoal performance_goal = httptc.getTransactionDurationGoal( transaction_facade.getTransaction() );
						if(! (performance_goal instanceof NoTransactionDurationGoal))
						{
							for(PerformanceGoalUserLevelSummary userlevel_summary : _userlevel_summaries)
							{
								userlevel_summary.analyze(transaction_facade, transaction_facade.getPerformanceGoalMetricSetDefinition(), transaction_facade.getPerformanceGoalMetricSet());
							}
							_transactions++;
						}
					}
				}
			}
		}
	}
	public int getNumberGoals()
	{
		return _pages + _transactions + _tests;
	}
	public int getNumberTestGoals() {
		return _tests;
	}
	public int getNumberPageGoals() {
		return _pages;
	}
	public int getNumberTransactionGoals() {
		return _transactions;
	}
	public List<PerformanceGoalUserLevelSummary> getUserlevelSummaries()
	{
		return _userlevel_summaries;
	}
	
	
	private List<PerformanceGoalUserLevelSummary> _userlevel_summaries;
	private int _pages;
	private int _transactions;
	private int _tests;
}
