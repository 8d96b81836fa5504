/*
 * Report section showing page performance goals for a test case. The constructor computes a
 * PageGoalsAnalysis table model once. initializeDataProvider then publishes that model as a table,
 * together with an export link built from a registered ExportResource.
 */
package com.dalvinia.report.testcase2;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.TabularDataListProvider;
import com.dalvinia.datamodel.metrics.MetricSetTabularModel;
import com.dalvinia.report.baseline2.PageGoalsAnalysis;
import com.dalvinia.report.builder.ExportResource;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportSectionDataProvider;
import com.dalvinia.report.testcase.TestcaseReportModel;

public class PageGoalsSection extends ReportSection {
	
	public static final String NAME = "Summary"; //$NON-NLS-1$

	public PageGoalsSection(ReportSection parent_section, TestcaseReportModel model) {
		super(parent_section, NAME);
		// Only the table model is kept; the analysis object is not referenced after this line.
		_table_model = new PageGoalsAnalysis(model.getTestcase()).getTableModel();
	}
	
	public String getTitle() {
		return(TextFactory.getText("Page_Performance_Goals")); //$NON-NLS-1$
	}
    
	@Override
	public String getDescription() {
		return TextFactory.getText("TestcaseReport.goals.description" ); //$NON-NLS-1$
	}

	@Override
	protected String getTemplateName() {
		return "testcase/Goals.html"; //$NON-NLS-1$
	}

	@Override
	protected void initializeDataProvider(ReportSectionDataProvider data_provider) {
		super.initializeDataProvider(data_provider);
		data_provider.addTable("table", new TabularDataListProvider( //$NON-NLS-1$
				_table_model, getReport().getMetricRenderingContext()));
		// getExportLink needs the key that registerResource returns, so registration must come
		// before the link is added.
		String export_key = registerResource(new ExportResource(getReport(), "export", _table_model)); //$NON-NLS-1$
		data_provider.addLink("export", getExportLink(export_key)); //$NON-NLS-1$
	}
    
    private MetricSetTabularModel _table_model;
}
