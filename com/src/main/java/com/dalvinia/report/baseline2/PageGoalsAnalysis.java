/*
 * Measures page goal compliance for one HTTP testcase. The constructor defines four columns (page
 * title, duration, size, failed-goal description). createPageAnalysisSet then walks every page
 * once, adding a row per page, counting pages that failed a goal and building the pass summary,
 * and the finished set goes to setData. A page fails when its page duration goal reports a result,
 * or otherwise when any of its transaction goals does. The counts are fixed at construction.
 */
package com.dalvinia.report.baseline2;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.NumberUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.goals.NoPageDurationGoal;
import com.dalvinia.datamodel.goals.NoTransactionDurationGoal;
import com.dalvinia.datamodel.goals.PageDurationGoal;
import com.dalvinia.datamodel.goals.TransactionDurationGoal;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.CustomMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.MetricSetAnalysisFacade;
import com.dalvinia.datamodel.metrics.renderers.BytesRenderer;
import com.dalvinia.datamodel.metrics.renderers.DurationRenderer;
import com.dalvinia.net.http.HttpTransaction;

public class PageGoalsAnalysis extends MetricSetAnalysisFacade {

	public PageGoalsAnalysis(HTTPTestCase tc) {
		_testcase = tc;
		
		// definitions
		_page_set_def = new MetricSetDefinition(0);
		// The columns are positional: createPageAnalysisSet fills them as indices 0 to 3 in this
		// order.
		_page_set_def.addDefinition(getPageNameDefinition());
		_page_set_def.addDefinition(getDurationDefinition());
		_page_set_def.addDefinition(getSizeDefinition());
		_page_set_def.addDefinition(getGoalsFailedDefinition());

		// process
		createPageAnalysisSet();
		
		// set the data ...
		setData(_page_set_def, _page_set);
	}
	
	public HTTPTestCase getTestcase() {
		return _testcase;
	}
	
	public MetricSetDefinition getTestcasePagesGoalAnalysisDefinition() {
		return _page_set_def;
	}
	
	public IMetricSet getTestcasePagesGoalAnalysisSet() {
		return _page_set;
	}
	
	private void createPageAnalysisSet() {
		_page_set = new MetricSet(_page_set_def);
		
		int goals_failed_count = 0;
		for(int i=0; i<_testcase.getCompositeSize(); i++) {
			WebPage p = _testcase.getPage(i);
			
			ISample page_sample = new Sample(_page_set_def.getNumberDefinitions());
			page_sample.setMetric(0, _testcase.getTitle(p));
			page_sample.setMetric(1, p.getDuration());
			page_sample.setMetric(2, p.getTotalSize());
			// A null description means the page met its goals; only non-null values count as
			// failures below.
			String failed_goal = buildPageGoalFailureDescription(_testcase, p);
			page_sample.setMetric(3, failed_goal);
			
			_page_set.addSample(page_sample);
			
			if(failed_goal!=null) {
				goals_failed_count++;
			}
		}
		
		// Example: a testcase with 5 pages, 2 of which have failure descriptions, gives 3 pages
		// passed. The failure footer comes from formatGoalSummaryDescriptor(2, 5) and the pass
		// summary from formatGoalSummaryDescriptor(3, 5).
		_pages_passed = _testcase.getCompositeSize() - goals_failed_count;
		String summary_goals_failed = goals_failed_count==0? TextFactory.getText("No_goals_failed") :
			formatGoalSummaryDescriptor(goals_failed_count, _testcase.getCompositeSize());
		
		_goals_passed_summary = formatGoalSummaryDescriptor(_pages_passed, _testcase.getCompositeSize());
		
		_footers = new String[4];
		_footers[0] = TextFactory.getText("Total");
		_footers[1] = "&nbsp;";
		_footers[2] = "&nbsp;";
		_footers[3] = summary_goals_failed;			
	}

	public String getGoalsPassedSummary() {
		return _goals_passed_summary;
	}

	// -------------------------- Goals failure analysis ------------------------------------------
	
	private static String buildPageGoalFailureDescription(HTTPTestCase tc, WebPage p) {
		
		PageDurationGoal pdgoal = tc.getPageDurationGoal(p);
		// The instanceof test comes first, so a NoPageDurationGoal is never evaluated. A null
		// evaluate result counts as the page goal being met, and the transaction goals then
		// decide.
		if(pdgoal instanceof NoPageDurationGoal || pdgoal.evaluate(p)==null) {
			return buildTransactionGoalFailureDescription(tc, p);
		} else {
			// A failed page goal takes precedence: its description is returned and transaction
			// goals are not checked.
			return pdgoal.getDescription();
		}
	}
	
	private static String buildTransactionGoalFailureDescription(HTTPTestCase tc, WebPage p) {
		// Counts transactions whose duration goal evaluates to a non-null result, skipping those
		// with NoTransactionDurationGoal. For example, two such transactions give the
		// N_transaction_goals_failed text filled with 2.
		int count = p.getCompositeSize();
		int cnt = 0;
		
		for(int i=0; i<count; i++) {
			HttpTransaction t = p.getTransaction(i);
			
			TransactionDurationGoal g = tc.getTransactionDurationGoal(t);
			if(g instanceof NoTransactionDurationGoal) {
				continue;
			}
			
			if(g.evaluate(t)!=null) {
				cnt++;
			}
		}
		
		return cnt==0? null: TextFactory.getText("N_transaction_goals_failed", new Object[]{cnt});
	}
	
	
	/**
	 * Formats passed over total as a percentage followed by "(passed of total)", with "of"
	 * localized. For example, 3 and 5 give the percent of 0.6 then " (3 of 5)". The float cast
	 * keeps 3/5 from truncating to 0; a total of zero makes the fraction NaN.
	 */
	public static String formatGoalSummaryDescriptor(int goals_passed, int goals_count) {
		return NumberUtil.formatFractionAsPercent((float) goals_passed/goals_count) +
		" (" + goals_passed + " "+TextFactory.getText("of")+" " + goals_count + ")";
	}
	
	// -------------------------- Metric Definitions --------------------------------------------
	
	private MetricDefinition getPageNameDefinition() {
		return new CustomMetricDefinition(
			"pagename",
			TextFactory.getText("Page"),
			null,
			null,
			false,
			MetricRenderer.DEFAULT
		);
	}
	
	private MetricDefinition getDurationDefinition() {
		return new CustomMetricDefinition(
			"duration",
			TextFactory.getText("Duration"),
			null,
			null,
			true,
			DurationRenderer.INSTANCE_SHORT_MILLIS
		);
	}
	
	private MetricDefinition getSizeDefinition() {
		return new CustomMetricDefinition(
			"size",
			TextFactory.getText("Size"),
			null,
			null,
			true,
			BytesRenderer.INSTANCE
		);
	}
	
	private MetricDefinition getGoalsFailedDefinition() {
		return new CustomMetricDefinition(
			"goals",
			TextFactory.getText("Baseline.goals.failed_title"),
			null,
			null,
			true,
			MetricRenderer.DEFAULT
		);
	}
		
	// ---------------------- Helpers ----------------------------------
	
	public int getNumberPages() {
		// Matches the row count of the page set, since one sample is added per page.
		return _testcase.getCompositeSize();
	}
	
	public int getNumberPagesPassed() {
		return _pages_passed;
	}
	
	// ---------------------- Data ----------------------------------
	
	private HTTPTestCase _testcase;
	
	private MetricSetDefinition _page_set_def = null;
	private IMetricSet _page_set;
	
	private String _goals_passed_summary;
	private String[] _footers;
	
	private int _pages_passed;
}
