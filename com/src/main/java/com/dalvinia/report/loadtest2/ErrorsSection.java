/*
 * Presents test failures as a chart and a table of error details, with an export of that table.
 * The constructor picks the chart, title and description according to whether the result has
 * page-failure metrics, and registers the chart and export resources. It stores their tag and link
 * for initializeDataProvider to pass to the template with the table and two display flags from the
 * analysis settings.
 */
package com.dalvinia.report.loadtest2;

import com.aldelix.util.TextFactory;
import com.dalvinia.chart.WpiChartFactory;
import com.dalvinia.datamodel.TabularDataListProvider;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetTabularModel;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.report.builder.ChartResource;
import com.dalvinia.report.builder.ExportResource;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportSectionDataProvider;
import com.dalvinia.report.provider.ReportTableColumn;

/**
 * Errors metrics and a table of error details
 */
public class ErrorsSection extends ReportSection
{
	public static final String REPORT_ID = "errors";

    /**
     * The analysis is kept so initializeDataProvider can read the error display settings later.
     */
    private LoadtestAnalysisFacade _analysis;
	private MetricSetTabularModel _table_model;
	
	/**
	 * The chart tag and export link are resolved once in the constructor and reused each time the
	 * data provider is filled.
	 */
	private String _chart_url;
	private String _export_url;
	/**
	 * The title and description are chosen in the constructor along with the chart, so they always
	 * match the chart that was registered.
	 */
	private String _title;
	private String _description;
	
	public ErrorsSection (ReportSection parent,
	                      LoadtestAnalysisFacade analysis)
	{
		super(parent, REPORT_ID);

        _analysis = analysis;

        MetricSetDefinition summary_def = analysis.getResult().getDefinition().getTestSummaryDefinition();
        IMetricSet summary_metric_set = analysis.getResult().getMetricSetMap().getSet(
                                                                                      summary_def.getSetId());
        String failure_chart_id;
        // The result is tested for the TOTAL_PAGES_FAILED metric: if it is absent, the chart plots
        // total errors and total users against elapsed time under the "Errors" title; if it is
        // present, the test failures chart is used under the "Failures" title. Both branches
        // register the chart under the same name, "failures".
        if (analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.TOTAL_PAGES_FAILED) < 0)
        {
            // results without page failure metrics get the older errors chart
            failure_chart_id = registerResource(new ChartResource(getReport(),
                                                                  "failures",
                                                                  WpiChartFactory.createChart(summary_def,
                                                                                              summary_metric_set,
                                                                                              new MetricDefinition[] {PredefinedMetricDefinition.TOTAL_ERRORS,
                                                                                                                      PredefinedMetricDefinition.TOTAL_USERS},
                                                                                              PredefinedMetricDefinition.ELAPSED_TIME,
                                                                                              true,
                                                                                              true,
                                                                                              false,
                                                                                              false)));

            _title = TextFactory.getText("Errors");

            _description = TextFactory.getText("FailuresSection.old_description");
        }
        else
        {
            failure_chart_id = registerResource(new ChartResource(getReport(),
                                                                  "failures",
                                                                  WpiChartFactory.createTestFailuresChart(analysis,
                                                                                                          summary_def,
                                                                                                          summary_metric_set,
                                                                                                          true,
                                                                                                          true,
                                                                                                          false)));

            _title = TextFactory.getText("Failures");

            _description = TextFactory.getText("SummarySection.failures.description");
        }

        _chart_url = getChartTag(failure_chart_id);

        // One table model from the error analysis backs both the export and the rendered table.
        _table_model = analysis.getErrorAnalysis().getTableModel();
        String export_id = registerResource(new ExportResource(getReport(), "failures-export", _table_model));
        _export_url = getExportLink(export_id);
    }
	
	public String getTitle ()
	{
		return _title;
	}
	
	public String getDescription() {
	    return _description;
	}
	
	protected String getTemplateName() {
	    return "loadtest/Errors.html";
	}
	
	protected void initializeDataProvider(ReportSectionDataProvider provider)
	{
	    super.initializeDataProvider(provider);

	    TabularDataListProvider table_model = new TabularDataListProvider(_table_model, 
	                                                                      getReport().getMetricRenderingContext());
        // All three table columns are left-aligned.
        table_model.setColumnAlignment(new ReportTableColumn.Alignment[] { ReportTableColumn.Alignment.LEFT,
                                                                           ReportTableColumn.Alignment.LEFT,
                                                                           ReportTableColumn.Alignment.LEFT });
	    
	    provider.addTable("error_table", table_model);
	    provider.addLink("failures_chart", _chart_url);
	    provider.addLink("failures-export", _export_url);
	    // These flags let the template show whether displayed errors were limited and whether
	    // duplicate errors were hidden, as set in the analysis settings.
	    provider.addBoolean("limited", _analysis.getResult().getAnalysisSettings().isLimitDisplayedErrors());
	    provider.addBoolean("summarized", _analysis.getResult().getAnalysisSettings().isHideDuplicateErrors());
	}
}
