/*
 * Builds the bandwidth part of the baseline report as a compound section. It registers a
 * bandwidth-requirements chart built from the shared report model, then nests a minimum-bandwidth
 * table section and a per-testcase bandwidth section under it, in that order. Titles and
 * descriptions come from localized text keys.
 */
package com.dalvinia.report.baseline2;

import com.aldelix.util.TextFactory;
import com.dalvinia.chart.WpiChartFactory;
import com.dalvinia.report.baseline.BaselineReportModel;
import com.dalvinia.report.builder.ChartResource;
import com.dalvinia.report.builder.CompoundSection;
import com.dalvinia.report.builder.ReportSection;

public class BandwidthSection extends CompoundSection {

	public static final String NAME = "bandwidth";
	
	public BandwidthSection(ReportSection parent, BaselineReportModel model) {
		super(parent, NAME);
		
		// register for charts module ...
		ChartResource cr = new ChartResource(
			getReport(),
			"bandwidth",
			WpiChartFactory.createBandwidthRequirementsChart(model)
		);
		// The chart is built once, when the section is constructed, so it reflects the model as it
		// stands at that moment.
		registerResource(cr);
		
		addSection(new MinimumBandwidthSection(this, model));
		addSection(new TestcaseBandwidthSection(this, model));
	}
	
	@Override
	protected String getTemplateName() {
		return "baseline/Bandwidth.html";
	}

	@Override
	public String getTitle() {
		return TextFactory.getText("Bandwidth_Analysis");
	}

	@Override
	public String getDescription() {
		return TextFactory.getText("Baseline.Bandwidth.description");
	}
	
	public String getChartTitle() {
		return TextFactory.getText("Baseline.Bandwidth.chart_title");
	}
	
	public String getChartDescription() {
		return TextFactory.getText("Baseline.Bandwidth.chart_description");
	}
}
