/*
 * Renders the page goal table for a single HTTP testcase as a child of the goals section. It keeps
 * the PageGoalsAnalysis so that its title can include the testcase name. It registers the analysis
 * table model for export under "table" and passes it to the page goals template under the same
 * key.
 */
package com.dalvinia.report.baseline2;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.TabularDataListProvider;
import com.dalvinia.datamodel.metrics.MetricSetTabularModel;
import com.dalvinia.report.builder.ExportResource;
import com.dalvinia.report.builder.ReportSection;

import java.util.HashMap;

/**
 * This section works off of PageGoalsAnalysis that models page goal compliance for a single testcase 
 */
public class PageGoalsSection extends ReportSection {

	public static final String NAME = "pagegoals";
	
	public PageGoalsSection(ReportSection parent, PageGoalsAnalysis model) {
		super(parent, NAME);
		_testcase_goals = model;
		
		_table_model = model.getTableModel();
		
		ExportResource exr = new ExportResource(getReport(), "table", _table_model);
		registerResource(exr);
	}

	@Override
	protected String getTemplateName() {
		return "baseline/PageGoals.html";
	}

	@Override
	public String getTitle() {
		// The title is the localized prefix, a space, then the testcase name.
		return TextFactory.getText("Baseline.PageGoals.title") + " " + _testcase_goals.getTestcase().getName();
	}
	
	@Override
	protected void registerData(HashMap map) {
		super.registerData(map);
		// Registered after super so that this entry replaces any "table" value the parent set.
		map.put("table", new TabularDataListProvider(_table_model, this.getReport().getMetricRenderingContext()));
	}
	
	@Override
	public boolean isNavigable() {
		return false;
	}

	@Override
	public boolean isShownInParent() {
		return true;
	}

	// ----------------------- Data --------------------------------
	
	private PageGoalsAnalysis _testcase_goals;
	
	// table
	private MetricSetTabularModel _table_model;
}
