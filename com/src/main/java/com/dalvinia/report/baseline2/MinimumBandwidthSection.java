/*
 * Shows the estimated minimum bandwidth table inside the bandwidth section. It builds a
 * MinimumBandwidthAnalysisFacade from the report model and keeps that facade's table model. It
 * registers the table for export as "minband_export" and exposes it to its template as
 * "minband_table".
 */
package com.dalvinia.report.baseline2;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.TabularDataListProvider;
import com.dalvinia.datamodel.metrics.MetricSetTabularModel;
import com.dalvinia.report.baseline.BaselineReportModel;
import com.dalvinia.report.builder.ExportResource;
import com.dalvinia.report.builder.ReportSection;

import java.util.HashMap;

public class MinimumBandwidthSection extends ReportSection {

	public static final String NAME = "min_bandwidth";
	
	public MinimumBandwidthSection(ReportSection parent, BaselineReportModel model) {
		super(parent, NAME);
		
		MinimumBandwidthAnalysisFacade facade = new MinimumBandwidthAnalysisFacade(model);
		// Only the table model is kept; the facade itself is not stored after construction.
		_table_model = facade.getTableModel();
		
		ExportResource exr = new ExportResource(getReport(), "minband_export", _table_model);
		registerResource(exr);
	}

	@Override
	protected String getTemplateName() {
		return "baseline/MinimumBandwidth.html";
	}

	@Override
	public String getTitle() {
		return TextFactory.getText("Minimum_Bandwidth_Requirement_(estimated)");
	}
	
	@Override
	protected void registerData(HashMap map) {
		super.registerData(map);
		// Each call wraps the stored table model in a new provider that uses the report's current
		// metric rendering context.
		map.put("minband_table", new TabularDataListProvider(_table_model, this.getReport().getMetricRenderingContext()));
	}
	
	@Override
	public boolean isNavigable() {
		return false;
	}

	@Override
	public boolean isShownInParent() {
		return true;
	}

	// table
	private MetricSetTabularModel _table_model;
}
