/*
 * Aggregates page goal compliance across a load profile. The constructor creates a
 * PageGoalsAnalysis for each entry whose testcase is an HTTPTestCase. It then builds a two-column
 * set (testcase name, goals-passed summary) with one row per such testcase, plus a footer
 * summarizing passed pages over all pages. GoalsSection reads the resulting table and the
 * per-testcase list to build its child sections.
 */
package com.dalvinia.report.baseline2;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.CustomMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.MetricSetAnalysisFacade;

import java.util.ArrayList;
import java.util.List;

/**
 * This analysis takes the profile, and creates aggregate analysis,
 * passing in single testcases as own analysis.
 */
public class ProfileGoalsAnalysis extends MetricSetAnalysisFacade {

	public ProfileGoalsAnalysis(LoadProfile profile) {
		_profile = profile;
		
		_page_models = new ArrayList<PageGoalsAnalysis>();
		for(LoadProfileEntry lentry: _profile.getEntries()) {
			// Entries with other testcase types are skipped, so they add no row and no pages to
			// the totals.
			if(lentry.getITestcase() instanceof HTTPTestCase) {
				_page_models.add(new PageGoalsAnalysis((HTTPTestCase) lentry.getITestcase()));
			}
		}
		
		_testcase_set_def = new MetricSetDefinition(0);
		_testcase_set_def.addDefinition(getTestcaseNameDefinition());
		_testcase_set_def.addDefinition(getGoalsPassedDefinition());
		
		// Runs after _page_models is filled and the definition is complete, because it iterates
		// the former and sizes samples from the latter.
		createTestcaseGoalAnalysisSet();
		
		setData(_testcase_set_def, _testcase_set);
	}
	
	public MetricSetDefinition getTestcaseGoalAnalysisDefinition() {
		return _testcase_set_def;
	}
		
	private void createTestcaseGoalAnalysisSet() {
		_testcase_set = new MetricSet(_testcase_set_def);
		
		int goals_passed = 0; 
		int goals_count = 0;
		for(PageGoalsAnalysis tcanalysis: _page_models) {
			ISample s = new Sample(_testcase_set_def.getNumberDefinitions());
			
			s.setMetric(0, tcanalysis.getTestcase().getName());
			s.setMetric(1, tcanalysis.getGoalsPassedSummary());
			
			_testcase_set.addSample(s);
			
			// The totals count pages, not goals. For example, testcases with 3 of 4 and 6 of 6
			// pages passed give 9 passed of 10, a fraction of 0.9.
			goals_count += tcanalysis.getNumberPages();
			goals_passed += tcanalysis.getNumberPagesPassed();
		}
		
		_footers = new String[2];
		_footers[0] = TextFactory.getText("Total");
		// With no HTTP testcases both totals stay 0, so the summary is built from 0 of 0.
		_footers[1] = PageGoalsAnalysis.formatGoalSummaryDescriptor(goals_passed, goals_count);
	}
	
	/**
	 * Valid only after construction, since _footers is created in createTestcaseGoalAnalysisSet.
	 */
	public String getGoalSummary() {
		return _footers[1];
	}
	
	public IMetricSet getTestcaseGoalAnalysisSet() {
		return _testcase_set;
	}
	
	public List<PageGoalsAnalysis> getTestcasePagesGoalAnalysis() {
		return _page_models;
	}
	
	// -------------------------- Metric Definitions --------------------------------------------
	
	private MetricDefinition getTestcaseNameDefinition() {
		return new CustomMetricDefinition(
			"testcasename",
			TextFactory.getText("Testcase"),
			null,
			null,
			false,
			MetricRenderer.DEFAULT
		);
	}
	
	private MetricDefinition getGoalsPassedDefinition() {
		return new CustomMetricDefinition(
			"goals",
			TextFactory.getText("Baseline.goals.passed_title"),
			null,
			null,
			true,
			MetricRenderer.DEFAULT
		);
	}

	// -------------------------- Data ---------------------------------------------------------
	
	private LoadProfile _profile;
	
	private MetricSetDefinition _testcase_set_def = null;
	private IMetricSet _testcase_set;
	
	private List<PageGoalsAnalysis> _page_models;
	
	private String[] _footers;
}
