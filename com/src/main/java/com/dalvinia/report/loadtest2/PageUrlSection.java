/*
 * Renders the detail page for one transaction: its page, URL, sizes, durations and outcome counts.
 * The page is hidden from its parent's listing and registered in the report index under its
 * transaction facade. initializeDataProvider copies the facade's scalar values as strings, then
 * adds up to three optional blocks: a performance-goal table, by-users tables and charts, and
 * by-time tables and charts. Each table or chart is registered as a report resource, and the
 * returned id becomes the link or chart tag the template uses. The load test facade is used only
 * for the failures charts; everything else comes from the transaction facade.
 */
package com.dalvinia.report.loadtest2;

import com.aldelix.util.TextFactory;
import com.dalvinia.chart.WpiChart;
import com.dalvinia.chart.WpiChartFactory;
import com.dalvinia.datamodel.AbbreviatedTabularDataProvider;
import com.dalvinia.datamodel.TabularDataListProvider;
import com.dalvinia.datamodel.metrics.CustomMetricSetTabularModel;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetTabularModel;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.SimpleMetricSetTabularModel;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.TransactionAnalysisFacade;
import com.dalvinia.report.builder.ChartResource;
import com.dalvinia.report.builder.ExportResource;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportSectionDataProvider;
import org.jfree.chart.JFreeChart;

public class PageUrlSection extends ReportSection
{
 	private LoadtestAnalysisFacade _test_analysis;
 	private TransactionAnalysisFacade _txn_analysis;

	public static final String REPORT_ID = "page-url";

	public PageUrlSection(ReportSection parent, LoadtestAnalysisFacade test_analysis, TransactionAnalysisFacade metrics)
	{
		super(parent, REPORT_ID);
		_test_analysis = test_analysis;
		_txn_analysis = metrics;
		// Keeps this page out of the parent section's own listing; it is reached through the
		// report index entry added next.
		this.setShowInParent(false);
    	// The entry is keyed by the transaction facade, which lets other parts of the report find
    	// this section from a transaction.
    	this.getReport().getIndex().addEntry(metrics, this);
	}

	@Override
	protected String getTemplateName()
	{
		return "loadtest/Page-Url.html";
	}

	@Override
	protected void initializeDataProvider(ReportSectionDataProvider sectionDataProvider)
	{
		// Runs before this section adds its own keys.
		super.initializeDataProvider(sectionDataProvider);
		sectionDataProvider.addString("testcase", _txn_analysis.getTestcase());
		sectionDataProvider.addString("page", _txn_analysis.getPage());
		sectionDataProvider.addString("url", _txn_analysis.getUrl());
		sectionDataProvider.addString("recorded_size", _txn_analysis.getRecordedSize());
		sectionDataProvider.addString("recorded_dur", _txn_analysis.getBaselineDuration());
		sectionDataProvider.addString("perf_goal", _txn_analysis.getPerformanceGoal());
		sectionDataProvider.addString("errors", _txn_analysis.getErrors());
		sectionDataProvider.addString("attempts", _txn_analysis.getAttempts());
		sectionDataProvider.addString("completions", _txn_analysis.getCompletions());
		sectionDataProvider.addString("successes", _txn_analysis.getSuccesses());
		sectionDataProvider.addString("successes_label", _txn_analysis.getSuccessesLabel());
		sectionDataProvider.addString("failures", _txn_analysis.getFailures());
		sectionDataProvider.addString("failures_label", _txn_analysis.getFailuresLabel());
		sectionDataProvider.addString("avg_dur", _txn_analysis.getAverageDuration());
		sectionDataProvider.addString("total_dur", _txn_analysis.getTotalDuration());

		sectionDataProvider.addBoolean("has_attempts", _txn_analysis.hasAttemptsMetric());
		sectionDataProvider.addBoolean("has_completions", _txn_analysis.hasCompletionsMetric());

		// The false branch still writes perf_goals, so the template always finds a value for it.
		if (_txn_analysis.isPerformanceGoalAnalysisEnabled())
		{
			sectionDataProvider.addBoolean("perf_goals", true);
			MetricSetDefinition definition = _txn_analysis.getPerformanceGoalMetricSetDefinition();
			IMetricSet data = _txn_analysis.getPerformanceGoalMetricSet();
			// The goals table uses a plain model over the full goal metric set; the export and the
			// on-page table share this same model.
			MetricSetTabularModel dataProvider = new SimpleMetricSetTabularModel(definition, data);
			String exportId = registerResource(new ExportResource(this.getReport(), "txn_goals", dataProvider));
			sectionDataProvider.addLink("perfgoals_export", getExportLink(exportId));
			TabularDataListProvider tableProvider = new TabularDataListProvider(dataProvider, this.getReport().getMetricRenderingContext());
			sectionDataProvider.addTable("perfgoals_table", tableProvider);
			// The array holds two more entries than the model has columns. With 3 columns it has 5
			// entries: index 0 is LEFT and indices 1 to 4 are CENTER.
			com.dalvinia.report.provider.ReportTableColumn.Alignment alignments[] = new com.dalvinia.report.provider.ReportTableColumn.Alignment[dataProvider.getNumberColumns()+2];
			alignments[0] = com.dalvinia.report.provider.ReportTableColumn.Alignment.LEFT;
			for (int i = 1; i < alignments.length; i++)
			{
				alignments[i] = com.dalvinia.report.provider.ReportTableColumn.Alignment.CENTER;
			}
			tableProvider.setColumnAlignment(alignments);
		}
		else
		{
			sectionDataProvider.addBoolean("perf_goals", false);
		}


		// These analysis flags are read back from the provider rather than recomputed here, so
		// by-users and by-time blocks may both appear, either one, or neither.
		if (sectionDataProvider.getBoolean("analyze_by_users"))
		{
			IMetricSet data = _txn_analysis.getUserLevelMetricSet();
			MetricSetDefinition definition = _txn_analysis.getUserLevelMetricSetDefinition();
			// Unlike the goals table, this model is limited to the REPORT_TXN_USERCAP_METRICS
			// selection of the user-level metric set.
			CustomMetricSetTabularModel dataProvider = new CustomMetricSetTabularModel(definition, data, PredefinedMetricDefinition.REPORT_TXN_USERCAP_METRICS);
			String exportId = registerResource(new ExportResource(this.getReport(), "txn_byusers", dataProvider));
			sectionDataProvider.addLink("by_users_export", getExportLink(exportId));
			sectionDataProvider.addTable("by_users_table", new TabularDataListProvider(dataProvider, this.getReport().getMetricRenderingContext()));
			// The by-users charts pass true as the last flag, while the matching by-time calls
			// below pass false.
			WpiChart jfc = WpiChartFactory.createTransactionDurationMinMaxAvgChart(_txn_analysis, definition, data, true, true, true);
			String chartId = registerResource(new ChartResource(this.getReport(), "txn_dur_byusers", jfc));
			sectionDataProvider.addLink("duration_byusers_chart", this.getChartTag(chartId));
			jfc = WpiChartFactory.createTransactionFailuresChart(_test_analysis, definition, data, true, true, true);
			chartId = registerResource(new ChartResource(this.getReport(), "txn_failures_byusers", jfc));
			sectionDataProvider.addLink("failures_byusers_chart", this.getChartTag(chartId));
			// Presence is tested on the transaction's main set definition, even though the chart
			// is drawn from the user-level definition and data. If either metric is absent,
			// has_waiting_user_by_users is never added at all.
			if (_txn_analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.BUSY_USERS) >= 0 &&
				    _txn_analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.RESOURCE_AVERAGE_WAIT_TIME) >= 0)
			{
				sectionDataProvider.addBoolean("has_waiting_user_by_users", true);
				jfc = WpiChartFactory.createWaitingUsersChart(_txn_analysis, definition, data, true, true, true);
				chartId = registerResource(new ChartResource(this.getReport(), "txn_waiting_byusers", jfc));
				sectionDataProvider.addLink("waiting_user_by_users_chart", this.getChartTag(chartId));
			}
		}

		// Resource names here ("txn", "txn_dur", "txn_failures", "txn_waiting") differ from the
		// by-users ones, so both blocks can be registered together.
		if (sectionDataProvider.getBoolean("analyze_by_time"))
		{
			MetricSetTabularModel dataProvider = _txn_analysis.getTableModel();
			String exportId = registerResource(new ExportResource(this.getReport(), "txn", dataProvider));
			sectionDataProvider.addLink("export", getExportLink(exportId));
			// The page table is shown through the abbreviating wrapper, while the export
			// registered above uses the full model.
			AbbreviatedTabularDataProvider abbreviator = new AbbreviatedTabularDataProvider(dataProvider);
			sectionDataProvider.addTable("table", new TabularDataListProvider(abbreviator, this.getReport().getMetricRenderingContext()));
			WpiChart jfc = WpiChartFactory.createTransactionDurationMinMaxAvgChart(_txn_analysis, _txn_analysis.getSetDefinition(), _txn_analysis.getMetricSet(), true, true, false);
			String chartId = registerResource(new ChartResource(this.getReport(), "txn_dur", jfc));
			sectionDataProvider.addLink("duration_chart", this.getChartTag(chartId));
			jfc = WpiChartFactory.createTransactionFailuresChart(_test_analysis, _txn_analysis.getSetDefinition(), _txn_analysis.getMetricSet(), true, true, false);
			chartId = registerResource(new ChartResource(this.getReport(), "txn_failures", jfc));
			sectionDataProvider.addLink("failures_chart", this.getChartTag(chartId));
			// Same two-metric test as the by-users block; without both metrics the
			// has_waiting_users key is omitted.
			if (_txn_analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.BUSY_USERS) >= 0 &&
			    _txn_analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.RESOURCE_AVERAGE_WAIT_TIME) >= 0)
			{
				sectionDataProvider.addBoolean("has_waiting_users", true);
				// The flags here are true, false, true, unlike the true, true, true used in the
				// by-users waiting chart.
				jfc = WpiChartFactory.createWaitingUsersChart(_txn_analysis, _txn_analysis.getSetDefinition(), _txn_analysis.getMetricSet(), true, false, true);
				chartId = registerResource(new ChartResource(this.getReport(), "txn_waiting", jfc));
				sectionDataProvider.addLink("waiting_users_chart", this.getChartTag(chartId));
			}
		}
	}

	@Override
	public String getTitle()
	{
		// The title is the localized Transaction_Analysis text, then ": " and the transaction
		// name; the link text below uses the name alone.
		StringBuilder buff = new StringBuilder();
		buff.append(TextFactory.getText("Transaction_Analysis"));
		buff.append(": ");
		buff.append(_txn_analysis.getName());
		return buff.toString();
	}

	@Override
	public String getSectionLinkText()
	{
		return _txn_analysis.getName();
	}
}
