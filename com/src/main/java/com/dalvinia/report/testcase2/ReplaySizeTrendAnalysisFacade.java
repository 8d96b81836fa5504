/*
 * Builds the page size trend table for a test case and its replays, shaped like the duration trend
 * table. The columns are a color dot, the page title, the original total size under header 0, then
 * one total size per replay under headers 1 to n. Rows follow the original test case's pages. The
 * definition is rebuilt per instance because its width depends on the replay count.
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
import com.dalvinia.datamodel.metrics.renderers.BytesRenderer;
import com.dalvinia.datamodel.metrics.renderers.ColorDotRenderer;

public class ReplaySizeTrendAnalysisFacade extends MetricSetAnalysisFacade {

	public ReplaySizeTrendAnalysisFacade(HTTPTestCase httptc) {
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
		set_def.addDefinition(new CustomMetricDefinition("size", //$NON-NLS-1$
				Integer.toString(0), null, null, true,
				BytesRenderer.INSTANCE));
		// Replay headers count from 1, so with 3 replays the headers run from 0 to 3 and columns
		// size1 to size3 are added.
		for (int replay_index = 0; replay_index < num_replays; replay_index++) {
			set_def.addDefinition(new CustomMetricDefinition("size"
					+ (replay_index + 1), Integer.toString(replay_index + 1),
					null, null, true, BytesRenderer.INSTANCE));
		}
		set = new MetricSet(set_def);
		for (int page_index = 0; page_index < httptc.getNumberPages(); page_index++) {
			WebPage page = httptc.getPage(page_index);
			sample = new Sample(set_def.getNumberDefinitions());
			sample.setMetric(0, WpiChartFactory
					.getDefaultColorHtmlCode(page_index));
			sample.setMetric(1, httptc.getTitle(page));
			// Holds the page's total size, shown with the bytes renderer.
			sample.setMetric(2, page.getTotalSize());
			for (int replay_index = 0; replay_index < num_replays; replay_index++) {
				HTTPTestCase replay_testcase = httptc
						.getReplayTestcase(replay_index);
				// A replay with fewer pages throws for this index, and its cell is left unset
				// rather than failing the row. For example, page 4 missing from replay 1 leaves
				// column 3 empty.
				try {
					WebPage replay_page = replay_testcase.getPage(page_index);
					sample.setMetric(3 + replay_index, replay_page
							.getTotalSize());
				} catch (IndexOutOfBoundsException e) {
					// Not present in this replay.
				}
			}
			set.addSample(sample);
		}
		setData(set_def, set);
	}
}
