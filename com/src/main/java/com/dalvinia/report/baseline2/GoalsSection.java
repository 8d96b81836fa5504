/*
 * Presents goal compliance for a baseline report. The profile-level goals table has one row per
 * HTTP testcase; it is exported as the "table" resource and handed to the template under the same
 * key. One PageGoalsSection child is added per testcase analysis, in the order the profile goals
 * analysis lists them.
 */
package com.dalvinia.report.baseline2;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.TabularDataListProvider;
import com.dalvinia.datamodel.metrics.MetricSetTabularModel;
import com.dalvinia.report.baseline.BaselineReportModel;
import com.dalvinia.report.builder.CompoundSection;
import com.dalvinia.report.builder.ExportResource;
import com.dalvinia.report.builder.ReportSection;

import java.util.HashMap;

public class GoalsSection extends CompoundSection {

	public static final String NAME = "goals";
	
	public GoalsSection(ReportSection parent, BaselineReportModel model) {
		super(parent, NAME);
		_table_model = model.getProfileGoalsAnalysis().getTableModel();
		
		ExportResource exr = new ExportResource(getReport(), "table", _table_model);
		registerResource(exr);
		
		for(PageGoalsAnalysis pagegoalsmodel: model.getProfileGoalsAnalysis().getTestcasePagesGoalAnalysis()) {
			addSection(new PageGoalsSection(this, pagegoalsmodel));
		}
	}

	@Override
	protected String getTemplateName() {
		return "baseline/Goals.html";
	}

	@Override
	public String getTitle() {
		return TextFactory.getText("Performance_Goals");
	}
	
	@Override
	protected void registerData(HashMap map) {
		super.registerData(map);
		// Put after super.registerData so that this entry replaces any "table" value the parent
		// registered.
		map.put("table", new TabularDataListProvider(_table_model, this.getReport().getMetricRenderingContext()));
	}
	
	// table
	private MetricSetTabularModel _table_model;
}
