/*
 * Builds the report section for one page or page step of a load test. The constructor registers
 * the section in the report index and, for web pages, adds one child PageUrlSection per
 * transaction. initializeDataProvider then fills the template's provider with summary strings and
 * flags, and calls the goal, by-time and by-users helpers in that order. The two analysis helpers
 * read the analyze_by_time and analyze_by_users flags back from the same provider, so those flags
 * must already be set when they run. Charts and exports are registered as report resources, and
 * the template receives links or chart tags that point to them.
 */
package com.dalvinia.report.loadtest2;

import com.aldelix.util.NumberUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.chart.WpiChart;
import com.dalvinia.chart.WpiChartFactory;
import com.dalvinia.datamodel.AbbreviatedTabularDataProvider;
import com.dalvinia.datamodel.TabularDataListProvider;
import com.dalvinia.datamodel.goals.NoPageDurationGoal;
import com.dalvinia.datamodel.metrics.CustomMetricSetTabularModel;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetTabularModel;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.SimpleMetricSetTabularModel;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.PageAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.PageStepAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.ProfileEntryAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.TransactionAnalysisFacade;
import com.dalvinia.report.builder.ChartResource;
import com.dalvinia.report.builder.CompoundSection;
import com.dalvinia.report.builder.ExportResource;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportSectionDataProvider;
import com.dalvinia.report.provider.ReportTableColumn;

import java.util.List;

/**
 * Displays page analysis information
 * 
 */
public class PagesPageSection extends CompoundSection {
    private LoadtestAnalysisFacade _test_analysis;
    /**
     * May be a plain page step or a PageAnalysisFacade. Values that exist only for web pages are
     * read only after an instanceof check on this field.
     */
    private PageStepAnalysisFacade _page_analysis;
    private ProfileEntryAnalysisFacade _entry_analysis;
    
    public static final String REPORT_ID = "pages-page";

    public PagesPageSection(ReportSection parent, LoadtestAnalysisFacade test_analysis,
        ProfileEntryAnalysisFacade entry_analysis, PageStepAnalysisFacade page_analysis)
    {
        super(parent, REPORT_ID);
        _test_analysis = test_analysis;
        _entry_analysis = entry_analysis;
        _page_analysis = page_analysis;

        // Adds an index entry keyed by the page analysis object itself, not by a string id, so
        // each page gets its own entry pointing at this section.
        getReport().getIndex().addEntry(page_analysis, this);
        
        // Only web pages get transaction child sections. A plain page step, or a page whose
        // transaction list is null, ends up with no children, and that later sets has_txn_details
        // to false.
        if (_page_analysis instanceof PageAnalysisFacade) {
            PageAnalysisFacade page_facade = (PageAnalysisFacade)_page_analysis;
            List<TransactionAnalysisFacade> txns = page_facade.getTransactions();
            if (txns != null) {
                for(TransactionAnalysisFacade txn : txns) {
                    addSection(new PageUrlSection(this, test_analysis, txn));
                }
            }
        }
    }

    protected String getTemplateName() { return "loadtest/Pages-Page.html"; }
    /**
     * The superclass call runs first so that any values it adds are present before this method
     * adds its own and before the helpers read flags back from rdp.
     */
    protected void initializeDataProvider(ReportSectionDataProvider rdp) {
        super.initializeDataProvider(rdp);

      /*
       * Help system
       */
        rdp.addLink("help_settings", getHelpLink("Load_Test_Settings.htm"));
        
        // In this class, child sections come only from the transactions added in the constructor,
        // so this is true only for a web page with at least one transaction.
        if (getSectionList().size() > 0) {
            rdp.addBoolean("has_txn_details", true);
        } else {
            rdp.addBoolean("has_txn_details", false);
        }
        
      /*
       * Data from the page analysis
       */
        rdp.addString("entry_name", _entry_analysis.getName());
        // The url, size and num_urls keys are added only in this branch, so the template should
        // read them only when is_webpage is true.
        if (_page_analysis instanceof PageAnalysisFacade) {
            rdp.addBoolean("is_webpage", true);
            rdp.addString("url", ((PageAnalysisFacade)_page_analysis).getUrl());
            rdp.addString("size", ((PageAnalysisFacade)_page_analysis).getRecordedSize());
            // The URL count is formatted with NumberUtil before it is stored, so the template
            // receives ready-made text rather than a number.
            rdp.addString("num_urls",NumberUtil.formatInteger(((PageAnalysisFacade)_page_analysis).getNumberUrls()));
        } else {
            rdp.addBoolean("is_webpage", false);
        }
        rdp.addString("base_dur", _page_analysis.getBaselineDuration());
        rdp.addString("perf_goal", _page_analysis.getPerformanceGoal());

        // The attempts and completions values are added only when the metric exists. The paired
        // has_ flag tells the template whether the key is present at all.
        if (_page_analysis.hasAttemptsMetric()) {
            rdp.addBoolean("has_attempts", true);
            rdp.addString("attempts", _page_analysis.getAttempts());
        } else {
            rdp.addBoolean("has_attempts", false);
        }
        
        if (_page_analysis.hasCompletionsMetric()) {
            rdp.addBoolean("has_completions", true);
            rdp.addString("completions", _page_analysis.getCompletions());
        } else {
            rdp.addBoolean("has_completions", false);
        }
        
        rdp.addString("successes_label", _page_analysis.getSuccessesLabel());
        rdp.addString("successes", _page_analysis.getSuccesses());
        rdp.addString("failures_label", _page_analysis.getFailuresLabel());
        rdp.addString("failures", _page_analysis.getFailures());
        rdp.addString("avg_dur", _page_analysis.getAverageDuration());
        rdp.addString("tot_dur", _page_analysis.getTotalDuration());
        
        analyzePerformanceGoals(rdp);
        analyzeByTime(rdp);
        analyzeByUsers(rdp);
    }
    
    /**
     * Looks up the testcase's duration goal for this page's goal target. A NoPageDurationGoal
     * means no goal is set, so only the false flag is added and no table or export is built.
     */
    private void analyzePerformanceGoals(ReportSectionDataProvider rdp) {
      /*
       * Performance goals section
       */
        if (_entry_analysis.getProfileEntry().getITestcase()
            .getDurationGoal(_page_analysis.getPerformanceGoalTarget()) instanceof NoPageDurationGoal) {
            rdp.addBoolean("analyze_perfgoals", false);
        } else {
            rdp.addBoolean("analyze_perfgoals", true);
            MetricSetDefinition perfgoals_definition = _page_analysis.getPerformanceGoalMetricSetDefinition();
            IMetricSet perfgoals_metrics = _page_analysis.getPerformanceGoalMetricSet();
            
            // The same model backs both the export resource and the displayed table, so both show
            // the same goal rows.
            MetricSetTabularModel model = new SimpleMetricSetTabularModel(perfgoals_definition, perfgoals_metrics);
            rdp.addLink("perfgoal_export",getExportLink(registerResource(new ExportResource(getReport(),
                "page_goals", model))));
            TabularDataListProvider table_provider = new TabularDataListProvider(model, getReport().getMetricRenderingContext());
            // The array is sized to the model's column count plus two. The first slot is
            // left-aligned and every later slot is centred; for example, a 3-column model gives 5
            // slots: LEFT, then CENTER four times.
            ReportTableColumn.Alignment[] align_goals = new ReportTableColumn.Alignment[model.getNumberColumns()+2];
            align_goals[0] = ReportTableColumn.Alignment.LEFT;
            for(int i = 1; i < align_goals.length; i ++) {
                align_goals[i] = ReportTableColumn.Alignment.CENTER;
            }
            table_provider.setColumnAlignment(align_goals);
            rdp.addTable("table_perfgoals", table_provider);        
        }
    }
    
    /*
     * Page analysis over time: duration, failures, detailed durations, waiting users and the table.
     */
    private void analyzeByTime(ReportSectionDataProvider rdp) {    
        // The flag is read from rdp rather than passed in, so it must have been added before this
        // method runs. When it is false, no by-time keys are added at all.
        if (rdp.getBoolean("analyze_by_time")) {
            //
            // Duration
            //
            {
                WpiChart duration_chart =
                    WpiChartFactory.createPageDurationMinMaxAvgChart(_page_analysis, _page_analysis.getSetDefinition(),
                        _page_analysis.getMetricSet(), true, true, false);
                ChartResource rsc = new ChartResource(getReport(), "duration", duration_chart);
                rdp.addLink("duration_chart", getChartTag(registerResource(rsc)));
            }
            //
            // Failures
            //
            {
                WpiChart failures_chart = WpiChartFactory.createPageFailuresChart(_test_analysis,
                        _page_analysis.getSetDefinition(), _page_analysis.getMetricSet(), true, true, false);
                ChartResource rsc = new ChartResource(getReport(), "failures", failures_chart);
                rdp.addLink("failures_chart", getChartTag(registerResource(rsc)));
            }
            //
            // Small-duration graph
            //
            {                   
                // A negative index means the set definition does not contain the detailed-duration
                // metric. In that case only the false flag is added and no detail chart is
                // registered.
                int index = _page_analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.PAGE_DURATION_DETAIL);
                if (index >= 0) {
                    rdp.addBoolean("has_detailed_durations", true);
                    WpiChart detail_chart = WpiChartFactory.createPageDurationDetailChart(_test_analysis.getResult(),
                        _page_analysis, true, true);
                    ChartResource detail_chart_rsc = new ChartResource(getReport(), "page_detail", detail_chart);
                    rdp.addLink("detailed_duration_chart", getChartTag(registerResource(detail_chart_rsc)));
                } else {
                    rdp.addBoolean("has_detailed_durations", false);
                }
            }
            //
            // Waiting users graph
            //
            {
                int busyuser_index = _page_analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.BUSY_USERS);
                int queue_index = _page_analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.RESOURCE_AVERAGE_WAIT_TIME);
                // The waiting-users chart needs both the busy-users metric and the average
                // resource wait time. If either index is negative, the chart is skipped.
                if (busyuser_index >= 0 && queue_index >= 0) {
                    rdp.addBoolean("has_waiting_users", true);
                    WpiChart chart = WpiChartFactory.createWaitingUsersChart(_page_analysis,
                        _page_analysis.getSetDefinition(), _page_analysis.getMetricSet(), true, false, true);               
                    ChartResource chart_rsc = new ChartResource(getReport(), "waiting_users", chart);
                    rdp.addLink("waiting_users_chart", getChartTag(registerResource(chart_rsc)));
                } else {
                    rdp.addBoolean("has_waiting_users", false);
                }
            }
            //
            // Table
            //
            {
                MetricSetTabularModel table_model = _page_analysis.getTableModel();
                rdp.addLink("time_export", getExportLink(registerResource(new ExportResource(getReport(),
                    "page", table_model))));
                // The displayed table wraps the model in an AbbreviatedTabularDataProvider, while
                // the export at the line above is given the unwrapped model.
                rdp.addTable("time_table", new TabularDataListProvider(new AbbreviatedTabularDataProvider(table_model),
                               getReport().getMetricRenderingContext()));
            }
        }
    }
    
    private void analyzeByUsers(ReportSectionDataProvider rdp) {
        // Runs only when analyze_by_users is set. All charts and the table here use the user-level
        // definition and metric set fetched just below.
        if (rdp.getBoolean("analyze_by_users")) {
            
            IMetricSet user_metrics = _page_analysis.getUserLevelMetricSet();
            MetricSetDefinition metric_set_def = _page_analysis.getUserLevelMetricSetDefinition();
            
            //
            // User graph
            //
            {
                ChartResource resource = new ChartResource(getReport(), "duration_by_users",
                    WpiChartFactory.createPageDurationMinMaxAvgChart(_page_analysis, metric_set_def, user_metrics, true, true, true));
                rdp.addLink("duration_byusers_chart", getChartTag(registerResource(resource)));
            }
            //
            // Failures graph
            //
            {
                ChartResource resource = new ChartResource(getReport(), "failures_byusers",
                    WpiChartFactory.createPageFailuresChart(_test_analysis, metric_set_def, user_metrics, true, true, true));
                rdp.addLink("failures_byusers_chart", getChartTag(registerResource(resource)));
            }
            //
            // Waiting users graph
            //
            {
                int busyuser_index = _page_analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.BUSY_USERS);
                int queue_index = _page_analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.RESOURCE_AVERAGE_WAIT_TIME);
                // The presence check uses the time-based set definition, the same one
                // analyzeByTime checks, while the chart itself is drawn from the user-level data.
                if (busyuser_index >= 0 && queue_index >= 0) {
                    rdp.addBoolean("has_waiting_users_byusers", true);
                    ChartResource resource = new ChartResource(getReport(), "waiting_users_by_users",
                        WpiChartFactory.createWaitingUsersChart(_page_analysis, metric_set_def, user_metrics, true, true, true));
                    rdp.addLink("waitingusers_byusers_chart", getChartTag(registerResource(resource)));
                } else {
                    rdp.addBoolean("has_waiting_users_byusers", false);
                }
            }
            //
            // Table
            //
            {
                // Limits the table to the predefined REPORT_PAGE_USERCAP_METRICS columns of the
                // user-level set, rather than showing every metric in it.
                CustomMetricSetTabularModel model = new CustomMetricSetTabularModel(metric_set_def, user_metrics,
                    PredefinedMetricDefinition.REPORT_PAGE_USERCAP_METRICS);
                rdp.addTable("byusers_table", new TabularDataListProvider(model,
                    getReport().getMetricRenderingContext()));
                rdp.addLink("byusers_export", registerResource(new ExportResource(getReport(), "page_users", model)));
                      
            }
        }
    }
    
    public String getTitle() {
        // Joins the localized "Page_Analysis" text, a colon and the page name. getSectionLinkText
        // returns only the name.
        return TextFactory.getText("Page_Analysis") + ": " + _page_analysis.getName();
    }
    
    public String getSectionLinkText() { return _page_analysis.getName(); }
}
