/*
 * Builds the duration trend table that compares each page of a test case with the same page in its
 * replays. The columns are a color dot, the page title, the original duration under header 0, and
 * one duration per replay under headers 1 to n. Rows follow the original test case's pages. The
 * definition is rebuilt for each instance because its width depends on the replay count.
 */
package com.dalvinia.report.testcase2;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.TextFactory;
import com.dalvinia.chart.WpiChartFactory;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.CustomMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.MetricSetAnalysisFacade;
import com.dalvinia.datamodel.metrics.renderers.ColorDotRenderer;
import com.dalvinia.datamodel.metrics.renderers.DurationRenderer;

public class ReplayDurationTrendAnalysisFacade extends MetricSetAnalysisFacade {

	public ReplayDurationTrendAnalysisFacade(HTTPTestCase httptc) {
		IMetricSet set;
		ISample sample;
		int num_replays = httptc.getNumberReplays();
		MetricSetDefinition set_def = new MetricSetDefinition(0);
		set_def.addDefinition(new CustomMetricDefinition("color", //$NON-NLS-1$
				"", null, null, false, ColorDotRenderer.INSTANCE)); //$NON-NLS-1$
		set_def.addDefinition(new CustomMetricDefinition("title", //$NON-NLS-1$
				TextFactory.getText("Web_Page"), //$NON-NLS-1$
				null, null, false,
				MetricRenderer.DEFAULT));
		set_def.addDefinition(new CustomMetricDefinition("duration", //$NON-NLS-1$
				Integer.toString(0), null, null, true,
				DurationRenderer.INSTANCE_SHORT_MILLIS));
		// With 2 replays this adds columns duration1 and duration2, for 5 columns in all.
		for (int replay_index = 0; replay_index < num_replays; replay_index++) {
			set_def.addDefinition(new CustomMetricDefinition("duration"
					+ (replay_index + 1), Integer.toString(replay_index + 1),
					null, null, true, DurationRenderer.INSTANCE_SHORT_MILLIS));
		}
		set = new MetricSet(set_def);
		// Pages are matched by position, so page i of each replay is compared with page i of the
		// original.
		for (int page_index = 0; page_index < httptc.getNumberPages(); page_index++) {
			WebPage page = httptc.getPage(page_index);
			sample = new Sample(set_def.getNumberDefinitions());
			sample.setMetric(0, WpiChartFactory
					.getDefaultColorHtmlCode(page_index));
			sample.setMetric(1, httptc.getTitle(page));
			sample.setMetric(2, page.getDuration());
			for (int replay_index = 0; replay_index < num_replays; replay_index++) {
				HTTPTestCase replay_testcase = httptc
						.getReplayTestcase(replay_index);
				// A replay with fewer pages throws for the missing index and its cell stays unset.
				// For example, a third page absent from replay 2 leaves column 4 of that row
				// empty.
				try {
					WebPage replay_page = replay_testcase.getPage(page_index);
					sample.setMetric(3 + replay_index, replay_page
							.getDuration());
				} catch (IndexOutOfBoundsException e) {
					// Not present in this replay.
				}
			}
			set.addSample(sample);
		}
		setData(set_def, set);
	}
}
