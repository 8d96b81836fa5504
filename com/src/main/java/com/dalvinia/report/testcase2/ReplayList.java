/*
 * Builds the legend table that maps the trend tables' numbered column headers to recordings. Row 0
 * is the original recording, and rows 1 to n name each replay test case. The numbers are stored as
 * strings, built with Integer.toString like the trend column headers.
 */
package com.dalvinia.report.testcase2;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.CustomMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.MetricSetAnalysisFacade;

public class ReplayList extends MetricSetAnalysisFacade {
	public ReplayList(HTTPTestCase httptc) {
		IMetricSet set;
		ISample sample;
		int num_replays = httptc.getNumberReplays();

		MetricSetDefinition set_def = new MetricSetDefinition(0);
		set_def.addDefinition(new CustomMetricDefinition("number",
				TextFactory.getText("Number"), //$NON-NLS-1$
				null, null, false, MetricRenderer.DEFAULT));
		set_def.addDefinition(new CustomMetricDefinition("name",
				TextFactory.getText("Name"), //$NON-NLS-1$
				null, null, false, MetricRenderer.DEFAULT));
		set = new MetricSet(set_def);
		// The original recording always takes number 0, even with no replays, so the table has one
		// more row than the replay count.
		sample = new Sample(set_def.getNumberDefinitions());
		sample.setMetric(0, Integer.toString(0));
		sample.setMetric(1, TextFactory.getText("original_recording")); //$NON-NLS-1$
		set.addSample(sample);
		for (int replay_index = 0; replay_index < num_replays; replay_index++) {
			HTTPTestCase replay_testcase = httptc.getReplayTestcase(replay_index);
			sample = new Sample(set_def.getNumberDefinitions());
			// Shifted by one so that replay index 0 is listed as 1, matching the trend column
			// headers.
			sample.setMetric(0, Integer.toString(replay_index+1));
			sample.setMetric(1, replay_testcase.getName());
			set.addSample(sample);
		}
		setData(set_def, set);
	}
}
