/*
 * A reusable report section for one group of metrics from one server. The caller supplies
 * ready-made charts for the by-time and by-users views, a title and heading, an id string, and the
 * metrics to tabulate. initializeDataProvider reads the analyze_by_users and analyze_by_time flags
 * from the provider. Each enabled view adds a chart tag, a table and an export link; the two views
 * are independent, so both, one or neither can appear. Resource names are formed by joining the
 * section id and the server name.
 */
package com.dalvinia.report.loadtest2;

import com.dalvinia.chart.WpiChart;
import com.dalvinia.datamodel.AbbreviatedTabularDataProvider;
import com.dalvinia.datamodel.TabularDataListProvider;
import com.dalvinia.datamodel.metrics.CustomMetricSetTabularModel;
import com.dalvinia.datamodel.metrics.CustomMultipleMetricSetTabularModel;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.ServerAnalysisFacade;
import com.dalvinia.report.builder.ChartResource;
import com.dalvinia.report.builder.ExportResource;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportSectionDataProvider;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Generic report section to handle a group of server metrics.
 */
public class ServerMetricGroupSection extends ReportSection {
    private LoadtestAnalysisFacade _analysis;
    private ServerAnalysisFacade _server;
    private WpiChart _chart;
    private WpiChart _byusers_chart;
    private String _title;
    private String _heading;
    private String _section_id;
    /**
     * Metrics for the tables. The by-users table puts USER_LEVEL in front of these, and the
     * by-time model receives them as given. The array must be non-null for the by-users table to
     * be built.
     */
    private MetricDefinition[] _table_metrics;
    
    public static final String REPORT_ID = "server-metric-group";
    
    public ServerMetricGroupSection(ReportSection parent, LoadtestAnalysisFacade analysis,
        ServerAnalysisFacade server, WpiChart chart, WpiChart byusers_chart, String title, String heading,
        String section_id, MetricDefinition[] table_metrics)
    {
        super(parent, REPORT_ID);
        _analysis = analysis;
        _server = server;
        _chart = chart;
        _byusers_chart = byusers_chart;
        _title = title;
        _heading = heading;
        _section_id = section_id;
        _table_metrics = table_metrics;
    }
    
    /**
     * The model combines the test summary definition with the server's set definition and the
     * result's whole metric set map, so the by-time table can include users and time along with
     * the server metrics.
     */
    private CustomMultipleMetricSetTabularModel getTableModelByTime(LoadtestResult result, ServerAnalysisFacade server, MetricDefinition[] defs) {
        // Several metrics may be shown in the same table, so create a multiple-metric-set model
        CustomMultipleMetricSetTabularModel model = CustomMultipleMetricSetTabularModel.
            createModelWithUsersAndTime(result.getDefinition().getTestSummaryDefinition(),
                server.getSetDefinition(), defs, result.getMetricSetMap());
                    
        return model;
    }
    
    public String getTitle() { return _title; }
    public String getHeading() { return _heading; }
    
    protected String getTemplateName() { return "loadtest/ServerMetricGroup.html"; }
    
    protected void initializeDataProvider(ReportSectionDataProvider rdp) {
        super.initializeDataProvider(rdp);
    
        if (rdp.getBoolean("analyze_by_users")) {
            //
            // Graph
            //
            {
                // The name joins the section id and the server name; for example, section id "cpu"
                // and server "web1" give "cpuweb1". The by-time chart and both exports are built
                // from the same two values.
                ChartResource rsc = new ChartResource(getReport(), _section_id + _server.getName(), _byusers_chart);
                rdp.addLink("chart_by_users", getChartTag(registerResource(rsc)));
            }
            //
            // Table
            //
            {
                MetricSetDefinition definition = _server.getUserlevelSetDefinition();
                IMetricSet userlevel_set = _server.getUserlevelMetricSet();
                // Puts USER_LEVEL first so every row is labelled with its user level; for example,
                // table metrics [A, B] become the columns [USER_LEVEL, A, B].
                ArrayList<MetricDefinition> table_defs = new ArrayList<MetricDefinition>();
                table_defs.add(PredefinedMetricDefinition.USER_LEVEL);
                Collections.addAll(table_defs, _table_metrics);
                // The varargs list is turned back into an array because the
                // CustomMetricSetTabularModel constructor takes an array of definitions.
                MetricDefinition[] defs_array = table_defs.toArray(new MetricDefinition[table_defs.size()]);
                CustomMetricSetTabularModel model = 
                    new CustomMetricSetTabularModel(definition, userlevel_set, defs_array);
                rdp.addTable("table_by_users", new TabularDataListProvider(model,
                               getReport().getMetricRenderingContext()));
                rdp.addLink("export_by_users", getExportLink(registerResource(new ExportResource(getReport(), _section_id + _server.getName(),
                    model))));
            }
        }
        
        // Checked separately from analyze_by_users, so when both flags are true the by-users keys
        // are added first and the by-time keys after them.
        if (rdp.getBoolean("analyze_by_time")) {
            //
            // Graph
            //
            {
                ChartResource rsc = new ChartResource(getReport(), _section_id + _server.getName(), _chart);
                rdp.addLink("chart_by_time", getChartTag(registerResource(rsc)));
            }
            //
            // Table
            //
            {
                CustomMultipleMetricSetTabularModel model = getTableModelByTime(_analysis.getResult(), _server, _table_metrics);
                // The displayed table is wrapped in an AbbreviatedTabularDataProvider, while the
                // export below receives the unwrapped model.
                rdp.addTable("table_by_time", new TabularDataListProvider(new AbbreviatedTabularDataProvider(model),
                               getReport().getMetricRenderingContext()));
                rdp.addLink("export_by_time", getExportLink(registerResource(new ExportResource(getReport(), _section_id + _server.getName(),
                    model))));
            }
        }
    }
}
