/*
 * Builds the report section for one testcase profile. It always publishes an average page duration
 * chart, the page summary table and an export of that table. When the analysis has detailed page
 * duration metrics it adds a monochrome detail chart, plus a coloured chart and a page list only
 * when the profile has more than one page. When any page or transaction carries a duration goal it
 * adds a goal table and its export. Boolean entries on the data provider tell the template which
 * optional blocks were filled.
 */
package com.dalvinia.report.loadtest2;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.TextFactory;
import com.dalvinia.chart.WpiChartFactory;
import com.dalvinia.datamodel.TabularDataListProvider;
import com.dalvinia.datamodel.goals.NoPageDurationGoal;
import com.dalvinia.datamodel.goals.NoTransactionDurationGoal;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetTabularModel;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.SimpleMetricSetTabularModel;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.PageAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.PageStepAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.ProfileEntryAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.TransactionAnalysisFacade;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.report.builder.ChartResource;
import com.dalvinia.report.builder.ExportResource;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportSectionDataProvider;
import com.dalvinia.report.provider.ReportTableColumn;

/**
 * Per-testcase report section listing page durations plus their charts
 */
public class TestcaseSection extends ReportSection
{
    /**
     * Every testcase section shares this id; the index entry in the constructor is keyed by the
     * profile instead.
     */
    public final static String REPORT_ID = "Testcase";
    
    /**
     * Constructor
     * @param parent parent section
     * @param analysis loadtest analysis facade
     * @param profile profile entry being analyzed
     */
	public TestcaseSection(ReportSection parent, LoadtestAnalysisFacade analysis, ProfileEntryAnalysisFacade profile)
	{
		super(parent, REPORT_ID);
		_analysis = analysis;
		_profile = profile;
		// Keying the index by the profile facade lets each testcase's section be looked up
		// separately.
		getReport().getIndex().addEntry(profile, this);
	}
	
	/**
	 * @inheritDoc
	 */
	protected String getTemplateName()
	{
		return "loadtest/Testcase.html";
	}
	
	/**
     * @inheritDoc
     */
	protected void initializeDataProvider(ReportSectionDataProvider dp)
	{
	    super.initializeDataProvider(dp);
	    
	    // Create average page duration chart/table
        
	    MetricDefinition metricDef = PredefinedMetricDefinition.AVG_DUR;
        // The label joins the average-duration metric's name with the localized "seconds" text in
        // parentheses.
        String y_label = metricDef.getName() + " (" + TextFactory.getText("seconds") + ")";
		// The chart reads metrics from the analysis result's metric set map for this profile.
		// registerResource returns the URI that getChartTag wraps for the template.
		String chart_uri = registerResource(new ChartResource(getReport(), "testcasepageavg",
		                                                      WpiChartFactory.createLoadtestTestcasePageSummaryChart(_profile,
		                                                                                                             _analysis.getResult().getMetricSetMap(),
		                                                                                                             PredefinedMetricDefinition.AVG_DUR,
		                                                                                                             y_label,
		                                                                                                             false,
		                                                                                                             true)));
		dp.addLink("chart-avgdur", getChartTag(chart_uri));
			
		// The same model object backs both the displayed table and the exported resource.
		MetricSetTabularModel table = _profile.getPageSummary().getTableModel();
        
		dp.addTable("table-avgdur", new TabularDataListProvider(table, getReport().getMetricRenderingContext()) );
		dp.addLink("export-avgdur", getExportLink(registerResource(new ExportResource(getReport(),
		                                                                             "testcase", 
		                                                                             table))));

		// Create detailed page duration chart

		if ( _analysis.hasDetailedPageDurationMetrics()) {
	        // "has_detailed_durations" is set in both branches. "has_detailed_durations_color" is
	        // set only inside this branch and stays unset when there are no detailed metrics.
	        dp.addBoolean("has_detailed_durations", true);
		    
	        // The four boolean flags are all true here, while the coloured chart below passes
	        // false, true, true, false.
	        String chart_uri2 = registerResource(new ChartResource(getReport(), "testcasepagedetailmono",
	                                                               WpiChartFactory.createPageDurationDetailChart(_analysis,
	                                                                                                             _profile,
	                                                                                                             true,
	                                                                                                             true,
	                                                                                                             true,
	                                                                                                             true
	                                                                                                             )));
	        dp.addLink("chart_detdur", getChartTag(chart_uri2));
		
	        // if there are multiple pages, also produce colored chart
	        if ( _profile.getPages().size() > 1) {
	            // For example, a profile with one page gets only the monochrome chart and this
	            // flag set to false; with two or more pages it also gets the coloured chart and
	            // the page list table.
	            dp.addBoolean("has_detailed_durations_color", true);
	            String chart_uri3 = registerResource(new ChartResource(getReport(), "testcasepagedetailcolor",
	                                                                   WpiChartFactory.createPageDurationDetailChart(_analysis,
	                                                                                                                 _profile,
	                                                                                                                 false,
	                                                                                                                 true,
	                                                                                                                 true,
	                                                                                                                 false
	                                                                                                                 )));
	            dp.addLink("chart_detdur_color", getChartTag(chart_uri3));
	            
	            dp.addTable("table_detdur_color", new TabularDataListProvider(_profile.getPageSummary().getPageListModel(),
                                                                              getReport().getMetricRenderingContext()) );
	        }
	        else {
	            dp.addBoolean("has_detailed_durations_color", false);
	        }
	    }
		else {
		    dp.addBoolean("has_detailed_durations", false);
		}
		
		// isPerformanceGoalAnalysisEnabled scans the profile's pages and can stop at the first
		// goal it finds.
		if ( isPerformanceGoalAnalysisEnabled()) {
		    dp.addBoolean("analyze_perfgoals", true);
		    
		    MetricSetDefinition definition = _profile.getPerformanceGoalMetricSetDefinition();
		    IMetricSet metricset = _profile.getPerformanceGoalMetricSet();
		    // The goal table pairs the profile's goal metric-set definition with its goal metric
		    // set.
		    MetricSetTabularModel goal_model = new SimpleMetricSetTabularModel(definition, metricset);
		    TabularDataListProvider goal_table = new TabularDataListProvider(goal_model, getReport().getMetricRenderingContext());
		    
		    // assign left alignment to first column    
             ReportTableColumn.Alignment[] aligns = new ReportTableColumn.Alignment[goal_model.getNumberColumns()+2];
             // The array has two more entries than the model has columns. With 3 columns it holds
             // 5 entries: index 0 LEFT and indices 1 to 4 CENTER.
             aligns[0] = ReportTableColumn.Alignment.LEFT;    
             // The loop starts at 1 so it keeps the LEFT alignment set on the first column.
             for(int i=1; i < aligns.length; i++) {
                 aligns[i] = ReportTableColumn.Alignment.CENTER;
             }
             
             goal_table.setColumnAlignment(aligns);             
             dp.addTable("table-perfgoal", goal_table);
             // The export is built from goal_model, not from goal_table where the alignments were
             // set.
             dp.addLink("export-perfgoal", getExportLink(registerResource(new ExportResource(getReport(),
                                                                                             "testcase_goals", 
                                                                                             goal_model))));
		}
		else {
		    // Without goals only this flag is published; no goal table or export link is added.
		    dp.addBoolean("analyze_perfgoals", false);
		}
	}
	
	public String getTitle()
	{
	    return TextFactory.getText("All_Pages");
	}

	/**
	 * true if any page or transaction of the profile has a duration goal
	 */	
    private boolean isPerformanceGoalAnalysisEnabled()
    {
        // Returns true at the first page or transaction whose goal is not a NoPageDurationGoal or
        // NoTransactionDurationGoal. An empty page list, or one where every goal is a "No" goal,
        // returns false.
        ITestcase itcase = _profile.getProfileEntry().getITestcase();
        
        for(PageStepAnalysisFacade pageF: _profile.getPages()) {

            // if a performance goal is defined for the page, then analysis is enabled
            if (!(itcase.getDurationGoal(pageF.getPerformanceGoalTarget()) instanceof NoPageDurationGoal)) {
                return true;
            }
            else { // see if any transaction of the page has a duration goal
                // Transaction goals are checked only for pages that are PageAnalysisFacade; other
                // page steps count only through their own page goal.
                if (pageF instanceof PageAnalysisFacade) {
                    PageAnalysisFacade pageFF = (PageAnalysisFacade)pageF;
                    for(TransactionAnalysisFacade tranF: pageFF.getTransactions()) {
                        
                        // The testcase is cast to HTTPTestCase here, so it must be one whenever a
                        // PageAnalysisFacade page has no page goal; otherwise the cast throws
                        // ClassCastException.
                        if (!(((HTTPTestCase)itcase).getTransactionDurationGoal(tranF.getTransaction()) instanceof NoTransactionDurationGoal)) {
                            return true;
                        }
                    }
                }
            }
        }
        
        return false;
    }
    
	private LoadtestAnalysisFacade _analysis;
	private ProfileEntryAnalysisFacade _profile;
}
