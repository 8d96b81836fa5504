/*
 * Turns the per-testcase bandwidth analysis of a baseline report model into a four-column metric
 * table: testcase name, average bandwidth consumed, users and simulated network speed, with one
 * row per testcase. The constructor builds the column definitions, fills a metric set from the
 * model's peak-user analysis and passes both to setData. After that, MinimumBandwidthSection reads
 * the resulting table through getTableModel.
 */
package com.dalvinia.report.baseline2;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.CustomMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.MetricSetAnalysisFacade;
import com.dalvinia.datamodel.metrics.renderers.BandwidthRenderer;
import com.dalvinia.report.baseline.BandwidthAnalysisTestcaseModel;
import com.dalvinia.report.baseline.BaselineReportModel;

public class MinimumBandwidthAnalysisFacade extends MetricSetAnalysisFacade {

	public MinimumBandwidthAnalysisFacade(BaselineReportModel model) {
		// Must be assigned before analyze runs below, because analyze reads the peak-user analysis
		// from this field.
		_model = model;
		
		MetricSetDefinition defs = new MetricSetDefinition(0);
		defs.addDefinition(getTestcaseNameDefinition());
		defs.addDefinition(getAvgBandConsumedDefinition());
		defs.addDefinition(PredefinedMetricDefinition.USERS);
		defs.addDefinition(getSpeedDefinition());
		
		setData(defs, this.analyze(defs));
	}
	
	private IMetricSet analyze(MetricSetDefinition defs) {
		IMetricSet mset = new MetricSet(defs);
		for(BandwidthAnalysisTestcaseModel tcmodel: _model.getPeakUserAnalysis().getTestcaseBandwidthAnalysis()) {
			// Each sample is sized from the definition count, four here. Its slots are positional:
			// indices 0 to 3 follow the order in which the constructor adds the definitions, so
			// reordering those additions means changing these indices too.
			ISample sample = new Sample(defs.getNumberDefinitions());
			
			sample.setMetric(0, tcmodel.getName()); // Testcase
			sample.setMetric(1, tcmodel.getBandwithReq());
			sample.setMetric(2, tcmodel.getNumberUsersValue());
			// The speed column holds the speed setting's display name, not a numeric value.
			sample.setMetric(3, tcmodel.getEntry().getSpeed().getName()); // Speed
			
			mset.addSample(sample);
		}
		
		return mset;
	}

	private MetricDefinition getTestcaseNameDefinition() {
		return new CustomMetricDefinition(
			"testcase",
			TextFactory.getText("Testcase"),
			null,
			null,
			false,
			MetricRenderer.DEFAULT
		);
	}
	
	private MetricDefinition getAvgBandConsumedDefinition() {
		return new CustomMetricDefinition(
			"bandwidth",
			TextFactory.getText("Avg_Bandwidth_Consumed"),
			null,
			null,
			true,
			BandwidthRenderer.INSTANCE_BYTES
		);		
	}
	
	private MetricDefinition getSpeedDefinition() {
		return new CustomMetricDefinition(
			"speed",
			TextFactory.getText("Simulated_User_Network_Speed"),
			null,
			null,
			true,
			MetricRenderer.DEFAULT
		);
	}
	// --------------------- Data -----------------------------
	
	private BaselineReportModel _model;
}
