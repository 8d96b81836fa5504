/*
 * Builds the report section for one peak-page analysis metric and gives the template a by-user and
 * a by-time block, each with a table, an export link and a chart. initializeCharts renders the
 * charts and stores each one as a link under a name from getChartLinkName. initializeDataProvider
 * then reads those links back by the same name and republishes them as "chart_byusers" and
 * "chart_bytime". For the average-duration metric the charts go into the shared provider; for any
 * other metric they go into the section's own provider just before the lookup. The
 * "analyze_by_users" and "analyze_by_time" flags gate both the charts and the tables.
 */
package com.dalvinia.report.loadtest2;

import com.aldelix.util.TextFactory;
import com.dalvinia.chart.WpiChart;
import com.dalvinia.chart.WpiChartFactory;
import com.dalvinia.datamodel.TabularDataListProvider;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetTabularModel;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.PeakPageAnalysisFacade;
import com.dalvinia.report.builder.ChartResource;
import com.dalvinia.report.builder.CompoundSection;
import com.dalvinia.report.builder.ExportResource;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportDataProvider;
import com.dalvinia.report.provider.ReportSectionDataProvider;

public class SlowestPagesDetailSection extends CompoundSection
{    
    /**
     * Constructor
     * @param parent parent section
     * @param ppdFacade peak page duration facade
     * @param userLevelFacade peak page facade categorized by user level
     */
    public SlowestPagesDetailSection(ReportSection parent,
                                     PeakPageAnalysisFacade ppdFacade,
                                     PeakPageAnalysisFacade userLevelFacade)
    {
        // Every instance registers under the same NAME; SlowestPagesSection creates two of them,
        // one for average and one for maximum duration.
        super(parent, SlowestPagesDetailSection.NAME);
        // The by-time facade also supplies the analysis metric used for the title, the chart
        // label, the chart metric and the resource names.
        _ppd_analysis = ppdFacade;
        _userlevel_analysis = userLevelFacade;
    }
    
    /**
     * @inheritDoc
     */
    public String getTitle()
    {
        // The text key is built from the metric id: a metric with id "m" gives the key
        // "SlowestPagesSection.m". The average and maximum sections therefore get different
        // titles.
        return TextFactory.getText("SlowestPagesSection." + _ppd_analysis.getAnalysisMetric().getId());
    }
    
    /**
     * @inheritDoc
     */    
    public String getSubTitle()
    {
        return TextFactory.getText("Combined_chart");
    }
    
    
    /**
     * @inheritDoc
     */    
    protected String getTemplateName()
    {
        return "loadtest/SlowestPagesDetail.html";
    }
    
    /**
     * @inheritDoc
     */
    public String getDescription()
    {
        // The page count from the by-time facade fills the first placeholder of the description
        // text.
        return TextFactory.getText("SlowestPagesSection.description",
                                   new Object[] { _ppd_analysis.getNumberPages() });
    }
    
    public boolean isExpandedByDefault()
    {
        // Starts collapsed, while the parent SlowestPagesSection starts expanded.
        return false;
    }
    
    /**
     * @inheritDoc
     */    
    public void initializeSharedDataProvider(ReportDataProvider provider)
    {
        super.initializeSharedDataProvider(provider);
        // only slowest_avg gets initialized in shared data 
        if ( _ppd_analysis.getAnalysisMetric().equals(PredefinedMetricDefinition.AVG_DUR)) {
            // The shared provider is passed here, so the average-duration chart links live outside
            // this section's own provider.
            initializeCharts(provider);
        }
    }
    
    /**
     * @inheritDoc
     */    
    protected void initializeDataProvider(ReportSectionDataProvider provider)
    {
        super.initializeDataProvider(provider);
        // only slowest_max gets initialized in data provider
        if ( !_ppd_analysis.getAnalysisMetric().equals(PredefinedMetricDefinition.AVG_DUR)) {
            initializeCharts(provider);
        }
        
        // The by-user table comes from the user-level facade, and its export is built from the
        // same model object that is displayed.
        if ( provider.getBoolean("analyze_by_users")) {
            MetricSetTabularModel table = _userlevel_analysis.getTableModel();
            provider.addTable("table_byusers",
                          new TabularDataListProvider(table,getReport().getMetricRenderingContext()));
            provider.addLink("export_byusers",
                             getExportLink(registerResource(new ExportResource(getReport(),
                                                                               "SlowestPagesByUsers",
                                                                                            table))));
            // This looks up the chart link stored by initializeCharts. For the average metric that
            // link was added by initializeSharedDataProvider, so it must have run before this
            // method for the link to be found.
            provider.addLink("chart_byusers", provider.getLink(getChartLinkName(_userlevel_analysis.getAnalysisMetric(), true)));
        }
        
        if ( provider.getBoolean("analyze_by_time")) {
            MetricSetTabularModel table = _ppd_analysis.getTableModel();

            provider.addTable("table_bytime",
                               new TabularDataListProvider(table,
                                                            getReport().getMetricRenderingContext()));
            provider.addLink("export_bytime",
                              getExportLink(registerResource(new ExportResource(getReport(), "SlowestPages", table))));
            
            // Here by_users is false, so the lookup uses the name without the "byusers." segment,
            // matching the by-time chart link.
            provider.addLink("chart_bytime",
                              provider.getLink(getChartLinkName(_ppd_analysis.getAnalysisMetric(), false)));
        }
    }

    /**
     * @param provider data provider
     */    
    private void initializeCharts(ReportDataProvider provider)
    {
        MetricDefinition metric = _ppd_analysis.getAnalysisMetric();
        // Given a metric named N, the label reads "N (" + the localized "seconds" text + ")"; both
        // charts use it.
        String y_label = metric.getName() + " (" + TextFactory.getText("seconds") + ")";
        
        if ( provider.getBoolean("analyze_by_users")) {
            // The user-level facade provides the data but the metric comes from the by-time
            // facade. The last boolean argument is true here and false for the by-time chart; the
            // other flags are the same for both.
            WpiChart chart = WpiChartFactory.createPeakPageDurationSummaryChart(_userlevel_analysis,
                                                                                _ppd_analysis.getAnalysisMetric(),
                                                                                y_label,
                                                                                false,
                                                                                true,
                                                                                true);
            // The resource id includes the metric id, for example "slowestPages.byusers.m", so the
            // average and maximum sections do not register the same chart name.
            String chart_expr = getChartTag(registerResource(new ChartResource(getReport(), 
                                                                               "slowestPages.byusers." + metric.getId(),
                                                                               chart)));
            // This name must equal the one initializeDataProvider looks up with by_users set to
            // true, or "chart_byusers" gets no chart.
            provider.addLink(getChartLinkName(_userlevel_analysis.getAnalysisMetric(), true), chart_expr);
        }
        
        
        if ( provider.getBoolean("analyze_by_time")) {
            WpiChart chart = WpiChartFactory.createPeakPageDurationSummaryChart(_ppd_analysis,
                                                                                _ppd_analysis.getAnalysisMetric(),
                                                                                y_label,
                                                                                false,
                                                                                true,
                                                                                false);
        
            String chart_expr = getChartTag(registerResource(new ChartResource(getReport(), 
                                                                               "slowestPages." + metric.getId(),
                                                                               chart)));
            // The key is the by-time counterpart, which initializeDataProvider reads with by_users
            // set to false.
            provider.addLink(getChartLinkName(_ppd_analysis.getAnalysisMetric(), false), chart_expr);
        }
    }
    
    /**
     * For a metric id "m", by_users true gives "shared.slow_pages.chart.byusers.m" and false gives
     * "shared.slow_pages.chart.m". Only the metric id tells the average and maximum charts apart.
     */
    public static String getChartLinkName(MetricDefinition metricDef, boolean by_users)
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("shared.");
        buffer.append("slow_pages.chart.");
        if ( by_users) buffer.append("byusers.");
        buffer.append(metricDef.getId());
        return buffer.toString();
    }

    /**
     * By-time analysis; its metric decides whether the charts go into the shared provider or the
     * section provider.
     */
    private PeakPageAnalysisFacade _ppd_analysis;
    /**
     * Analysis grouped by user level, used only when "analyze_by_users" is set.
     */
    private PeakPageAnalysisFacade _userlevel_analysis;
    public final static String NAME = "SlowestPages";    

}
