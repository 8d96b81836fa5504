/*
 * Builds a table with one row per testcase of the report model's single-user bandwidth analysis,
 * giving its name, average bandwidth consumed, simulated network speed, size in bytes, estimated
 * duration and repeat delay. The constructor first assembles the six-column definition, then fills
 * a metric set through analyze and hands both to the inherited setData, from which
 * TestcaseBandwidthSection takes the table model.
 */
package com.dalvinia.report.baseline2;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.CustomMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.MetricSetAnalysisFacade;
import com.dalvinia.datamodel.metrics.renderers.BandwidthRenderer;
import com.dalvinia.datamodel.metrics.renderers.BytesRenderer;
import com.dalvinia.datamodel.metrics.renderers.DurationRenderer;
import com.dalvinia.report.baseline.BandwidthAnalysisTestcaseModel;
import com.dalvinia.report.baseline.BaselineReportModel;

/**
 *  Facade/Interface for bandwidth analysis for the baseline report.
 */
public class TestcaseBandwidthAnalysisFacade extends MetricSetAnalysisFacade {

    public TestcaseBandwidthAnalysisFacade(BaselineReportModel report_model) {
    _model = report_model;

    MetricSetDefinition metric_def = new MetricSetDefinition(0);
    // Column order here fixes the sample indices used in analyze: 0 name, 1 bandwidth, 2 speed, 3
    // size, 4 duration, 5 delay; reordering these calls without changing analyze would put values
    // under the wrong headings.
    metric_def.addDefinition(getTestcaseNameDefinition());
    metric_def.addDefinition(getAvgBandConsumedDefinition());
    metric_def.addDefinition(getSpeedDefinition());
    metric_def.addDefinition(getSizeDefinition());
    metric_def.addDefinition(getDurationDefinition());
    metric_def.addDefinition(getRepeatDelayDefinition());
    
    // _model must already be set before this call because analyze reads it.
    setData(metric_def, analyze(metric_def));
   }
	
    private IMetricSet analyze(MetricSetDefinition metric_def) {
        IMetricSet data = new MetricSet(metric_def);

        // An empty testcase list yields a metric set with no samples.
        for (BandwidthAnalysisTestcaseModel test_model : _model.getSingleUserAnalysis().getTestcaseBandwidthAnalysis()) {
    	     // Each sample is sized from the definition count, six here, so indices 0 to 5 below
    	     // are in range.
    	     ISample sample = new Sample(metric_def.getNumberDefinitions());
    	     sample.setMetric(0, test_model.getName());
    	     sample.setMetric(1, test_model.getBandwithReq());
    	     sample.setMetric(2, test_model.getEntry().getSpeed().getName());
    	     // Requires every entry's testcase to be an HTTPTestCase; any other type makes this
    	     // cast throw ClassCastException and aborts the constructor.
    	     sample.setMetric(3, ((HTTPTestCase) test_model.getEntry().getITestcase()).getSize());
    	     sample.setMetric(4, test_model.getTestcaseDurationValue());
    	     sample.setMetric(5, test_model.getEntry().getIterationDelayMs());
    	     data.addSample(sample);   	
        }
        return data;
	}  	
    	
    private MetricDefinition getTestcaseNameDefinition() {
    	return new CustomMetricDefinition(
    			"testcase",
    			TextFactory.getText("Testcase"),
    			null,
    			null,
    			false,
    			MetricRenderer.DEFAULT);
    }
    
    private MetricDefinition getAvgBandConsumedDefinition() {
    	return new CustomMetricDefinition(
    			"bandwidth",
    			TextFactory.getText("Avg_Bandwidth_Consumed"),
    			null,
    			null,
    			true,
    			BandwidthRenderer.INSTANCE_BYTES);
    }
    
    private MetricDefinition getSpeedDefinition() {
    	return new CustomMetricDefinition(
    			"speed",
    			TextFactory.getText("Simulated_User_Network_Speed"),
    			null,
    			null,
    			true,
    			MetricRenderer.DEFAULT);
    }
    
    private MetricDefinition getSizeDefinition() {
    	return new CustomMetricDefinition(
    			"size",
    			TextFactory.getText("Size_(bytes)"),
    			null,
    			null,
    			true,
    			BytesRenderer.INSTANCE);
    }

    private MetricDefinition getDurationDefinition() {
    	return new CustomMetricDefinition(
    			"duration",
    			TextFactory.getText("Estimated_Duration_(MM:SS)"),
    			null,
    			null,
    			true,
    			DurationRenderer.INSTANCE_MEDIUM);
    }

    /**
     * Reuses the medium duration renderer for the value taken from getIterationDelayMs.
     */
    private MetricDefinition getRepeatDelayDefinition() {
    	return new CustomMetricDefinition(
    			"delay",
    			TextFactory.getText("Repeat_Delay_(MM:SS)"),
    			null,
    			null,
    			true,
    			DurationRenderer.INSTANCE_MEDIUM);
    }

    private BaselineReportModel _model;
    
}
