/*
 * Report section listing a test case's errors. The constructor runs ErrorAnalysisFacade once and
 * keeps its table model and error count. Later, initializeDataProvider publishes that table
 * together with an export link.
 */
package com.dalvinia.report.testcase2;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.TabularDataListProvider;
import com.dalvinia.datamodel.metrics.MetricSetTabularModel;
import com.dalvinia.report.builder.ExportResource;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportSectionDataProvider;

public class ErrorsSection extends ReportSection {

	public static final String NAME = "errors";

	public ErrorsSection(ReportSection parent_section, HTTPTestCase httptc) {
		super(parent_section, NAME);
		// The analysis runs at construction, so the section reflects the test case as it stood
		// when the section was created.
		ErrorAnalysisFacade errors = new ErrorAnalysisFacade(httptc);
		_num_errors = errors.getNumErrors();
		_table_model = errors.getTableModel();
	}

    @Override
	public String getTitle() {
		return TextFactory.getText("Errors"); //$NON-NLS-1$
	}
    
	@Override
	public String getDescription() {
		// The error count fills the first argument of the localized description message.
		return TextFactory.getText("TestcaseReport.errors.description",
				new Object[] { Integer.valueOf(_num_errors) });
	}

	@Override
	protected String getTemplateName() {
		return "testcase/errors.html"; //$NON-NLS-1$
	}

	@Override
	protected void initializeDataProvider(ReportSectionDataProvider data_provider) {
		super.initializeDataProvider(data_provider);
		data_provider.addTable("table", new TabularDataListProvider( //$NON-NLS-1$
				_table_model, getReport().getMetricRenderingContext()));
		// registerResource returns the key that getExportLink turns into the link added on the
		// next line, so registration must come first.
		String export_key = registerResource(new ExportResource(getReport(), "export", _table_model)); //$NON-NLS-1$
		data_provider.addLink("export", getExportLink(export_key)); //$NON-NLS-1$
	}

	private MetricSetTabularModel _table_model;
	private int _num_errors;
}
