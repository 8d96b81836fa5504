/*
 * Builds the section that lists summary metrics for all testcases. The testcase analysis table
 * model is used twice: once for an export resource linked as "table-export", and once, wrapped
 * with the report's rendering context and a fixed column alignment, as the displayed "table".
 */
package com.dalvinia.report.loadtest2;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.TabularDataListProvider;
import com.dalvinia.datamodel.metrics.MetricSetTabularModel;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.report.builder.ExportResource;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportSectionDataProvider;
import com.dalvinia.report.provider.ReportTableColumn;

/**
 * Report section listing summary metrics for all testcases
 */
public class TestcasesSummarySection extends ReportSection
{
	public TestcasesSummarySection(ReportSection parent, LoadtestAnalysisFacade analysis)
	{
		// The name is the constant NAME; unlike TestcaseSection, the constructor adds no report
		// index entry.
		super(parent, TestcasesSummarySection.NAME);
		_analysis = analysis;
	}
	
	public String getTitle()
	{
		return TextFactory.getText("All_Testcases");
	}
	
	public String getDescription()
	{
		return TextFactory.getText("TestcasesSummarySection.description");
	}
	
	protected String getTemplateName()
	{
		return "loadtest/TestcasesSummary.html";
	}
	
	protected void initializeDataProvider(ReportSectionDataProvider dp)
	{
	    super.initializeDataProvider(dp);
	    
	    // The export and the display share this one model, so any change to it affects both.
	    MetricSetTabularModel table = _analysis.getTestcaseAnalysis().getTableModel();
	    dp.addLink("table-export", getExportLink(registerResource(new ExportResource(getReport(),
	                                                                                 "testcases", 
	                                                                                 table))));

        TabularDataListProvider table_provider = new TabularDataListProvider(table, getReport().getMetricRenderingContext());

        // center the first column, left-align the second, right-align the rest
         ReportTableColumn.Alignment[] aligns = new ReportTableColumn.Alignment[] {
             ReportTableColumn.Alignment.CENTER,
             ReportTableColumn.Alignment.LEFT,
             ReportTableColumn.Alignment.RIGHT,
             ReportTableColumn.Alignment.RIGHT
         };
        // The alignment array always has four entries, whatever the model's column count, unlike
        // TestcaseSection, which sizes its array from getNumberColumns.
        table_provider.setColumnAlignment(aligns);
	    dp.addTable("table", table_provider);
	}
	

	private LoadtestAnalysisFacade _analysis;
	
	public static final String NAME = "TestcasesSummary";
}
