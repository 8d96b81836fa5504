/*
 * Report section with the page metrics table. It reuses the table model of the analysis facade
 * already held by the report model instead of computing one. When initializeDataProvider runs, it
 * publishes that model with an export link.
 */
package com.dalvinia.report.testcase2;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.TabularDataListProvider;
import com.dalvinia.datamodel.metrics.MetricSetTabularModel;
import com.dalvinia.report.builder.ExportResource;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportSectionDataProvider;
import com.dalvinia.report.testcase.TestcaseReportModel;

public class PagesSection extends ReportSection {
	
	public static final String NAME = "Summary"; //$NON-NLS-1$

	public PagesSection(ReportSection parent_section, TestcaseReportModel model) {
		super(parent_section, NAME);
		// The same model object is handed to both the table provider and the export resource, so
		// they read identical data.
		_table_model = model.getTestcaseAnalysisFacade().getTableModel();
	}
	
	public String getTitle() {
		return(TextFactory.getText("Page_Metrics")); //$NON-NLS-1$
	}
    
	@Override
	public String getDescription() {
		return TextFactory.getText("TestcaseReport.pages.description" ); //$NON-NLS-1$
	}

	@Override
	protected String getTemplateName() {
		return "testcase/Pages.html"; //$NON-NLS-1$
	}

	@Override
	protected void initializeDataProvider(ReportSectionDataProvider data_provider) {
		super.initializeDataProvider(data_provider);
		data_provider.addTable("table", new TabularDataListProvider( //$NON-NLS-1$
				_table_model, getReport().getMetricRenderingContext()));
		// The export is registered before its link is added, because the link is built from the
		// returned key.
		String export_key = registerResource(new ExportResource(getReport(), "export", _table_model)); //$NON-NLS-1$
		data_provider.addLink("export", getExportLink(export_key)); //$NON-NLS-1$
	}
    
    private MetricSetTabularModel _table_model;
}
