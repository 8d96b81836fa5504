/*
 * Report section for performance trends across the replays of a test case. The constructor only
 * stores the test case; all the work happens in initializeDataProvider. That method registers a
 * duration chart and a size chart, builds the matching trend tables with export links, and adds
 * the replay list that explains the numbered columns. Each chart and export is registered first,
 * and the key it returns becomes the link passed to the data provider.
 */
package com.dalvinia.report.testcase2;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.TextFactory;
import com.dalvinia.chart.WpiChartFactory;
import com.dalvinia.datamodel.TabularDataListProvider;
import com.dalvinia.datamodel.metrics.MetricSetTabularModel;
import com.dalvinia.report.builder.ChartResource;
import com.dalvinia.report.builder.ExportResource;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportSectionDataProvider;

public class ReplayTrendSection extends ReportSection {
	public ReplayTrendSection(ReportSection parent_section,
			HTTPTestCase testcase) {
		super(parent_section, NAME);
		_testcase = testcase;
	}

	public static final String NAME = "trend"; //$NON-NLS-1$

	@Override
	public String getTitle() {
		return TextFactory.getText("Performance_Trends"); //$NON-NLS-1$
	}

	@Override
	public String getDescription() {
		return TextFactory.getText("TestcaseReport.trend.description"); //$NON-NLS-1$
	}

	@Override
	protected String getTemplateName() {
		return "testcase/replayTrend.html"; //$NON-NLS-1$
	}

	@Override
	protected void initializeDataProvider(
			ReportSectionDataProvider data_provider) {
		// The superclass setup runs before this section adds its own charts and tables.
		super.initializeDataProvider(data_provider);

		// The chart is created here from the stored test case and registered as durtrend; the
		// returned key feeds getChartTag.
		String chart_key = registerResource(new ChartResource(getReport(),
				"durtrend", WpiChartFactory.createTrendChart(_testcase, 1, //$NON-NLS-1$
						TextFactory
								.getText("TestcaseReport.trend.axis.domain.label"), //$NON-NLS-1$
						TextFactory
								.getText("TestcaseReport.trend.axis.range.label.duration")))); //$NON-NLS-1$
		data_provider.addLink("duration_chart", getChartTag(chart_key))
				; //$NON-NLS-1$
		// The chart_key, export_key and table_model locals are reused for the size part below, so
		// each value must be consumed before it is reassigned.
		MetricSetTabularModel table_model = new ReplayDurationTrendAnalysisFacade(
				_testcase).getTableModel();
		data_provider.addTable("duration_table", new TabularDataListProvider( //$NON-NLS-1$
				table_model, getReport().getMetricRenderingContext()));
		String export_key = registerResource(new ExportResource(getReport(),
				"duration", table_model)); //$NON-NLS-1$
		data_provider.addLink("duration_export", getExportLink(export_key)); //$NON-NLS-1$

		chart_key = registerResource(new ChartResource(getReport(), "sizetrend", //$NON-NLS-1$
				WpiChartFactory.createTrendChart(_testcase, 2, TextFactory
						.getText("TestcaseReport.trend.axis.domain.label"), //$NON-NLS-1$
						TextFactory
								.getText("TestcaseReport.trend.axis.range.label.size")))); //$NON-NLS-1$
		data_provider.addLink("size_chart", getChartTag(chart_key))
				; //$NON-NLS-1$
		table_model = new ReplaySizeTrendAnalysisFacade(_testcase)
				.getTableModel();
		data_provider.addTable("size_table", new TabularDataListProvider( //$NON-NLS-1$
				table_model, getReport().getMetricRenderingContext()));
		export_key = registerResource(new ExportResource(getReport(), "size", //$NON-NLS-1$
				table_model));
		data_provider.addLink("size_export", getExportLink(export_key)); //$NON-NLS-1$

		// The replay list is added as a table only and gets no export resource.
		table_model = new ReplayList(_testcase).getTableModel();
		data_provider.addTable("replay_table", new TabularDataListProvider( //$NON-NLS-1$
				table_model, getReport().getMetricRenderingContext()));
	}

	private HTTPTestCase _testcase;
}
