/*
 * Builds a per-transaction metrics table for one web page of a test case, with one row per
 * transaction: title, total and split durations, sizes, status code and time to first byte. The
 * column layout is a static definition created on the first construction and shared by all
 * instances. The constructor fills a MetricSet from the page's transactions and passes it to
 * setData. The test case and page are kept only so getTitle can name the page.
 */
package com.dalvinia.report.testcase2;

import com.aldelix.net.WebPage;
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
import com.dalvinia.datamodel.metrics.renderers.BytesRenderer;
import com.dalvinia.datamodel.metrics.renderers.DurationRenderer;
import com.dalvinia.net.http.HttpTransaction;

public class PageAnalysisFacade extends MetricSetAnalysisFacade {
	public PageAnalysisFacade(HTTPTestCase httptc, WebPage page) {
		_testcase = httptc;
		_page = page;
		
		// Definitions are added in order, so positions 0 to 8 are the indexes the loop writes: 0
		// title, 1 duration, 2 size, 3 status, 4 request size, 5 response size, 6 request
		// duration, 7 response duration, 8 TTFB.
		if (SET_DEF == null) {
			SET_DEF = new MetricSetDefinition(0);
			SET_DEF.addDefinition(new CustomMetricDefinition("title", TextFactory.getText("Title"), null, null, false, MetricRenderer.DEFAULT)); //$NON-NLS-1$ //$NON-NLS-2$
			SET_DEF.addDefinition(new CustomMetricDefinition("duration", TextFactory.getText("Duration"), null, null, true, DurationRenderer.INSTANCE_SHORT_MILLIS)); //$NON-NLS-1$ //$NON-NLS-2$
			SET_DEF.addDefinition(new CustomMetricDefinition("size", TextFactory.getText("Total_size"), null, null, true, BytesRenderer.INSTANCE)); //$NON-NLS-1$ //$NON-NLS-2$
			SET_DEF.addDefinition(new CustomMetricDefinition("status", TextFactory.getText("Status"), null, null, true, MetricRenderer.DEFAULT)); //$NON-NLS-1$ //$NON-NLS-2$
			SET_DEF.addDefinition(new CustomMetricDefinition("reqsize", TextFactory.getText("Request_Size"), null, null, true, BytesRenderer.INSTANCE)); //$NON-NLS-1$ //$NON-NLS-2$
			SET_DEF.addDefinition(new CustomMetricDefinition("ressize", TextFactory.getText("Response_Size"), null, null, true, BytesRenderer.INSTANCE)); //$NON-NLS-1$ //$NON-NLS-2$
			SET_DEF.addDefinition(new CustomMetricDefinition("reqdur", TextFactory.getText("Request_Duration"), null, null, true, DurationRenderer.INSTANCE_SHORT_MILLIS)); //$NON-NLS-1$ //$NON-NLS-2$
			SET_DEF.addDefinition(new CustomMetricDefinition("resdur", TextFactory.getText("Response_Duration"), null, null, true, DurationRenderer.INSTANCE_SHORT_MILLIS)); //$NON-NLS-1$ //$NON-NLS-2$
			SET_DEF.addDefinition(new CustomMetricDefinition("ttfb", TextFactory.getText("TTFB"), null, null, true, DurationRenderer.INSTANCE_SHORT_MILLIS)); //$NON-NLS-1$ //$NON-NLS-2$
		}
		IMetricSet set = new MetricSet(SET_DEF);
		// Rows follow the page's transaction order, from getTransaction(0) up to
		// getCompositeSize() minus one; a page whose composite size is 0 gives an empty table.
		for (int index = 0; index < page.getCompositeSize(); index++) {
			HttpTransaction tran = page.getTransaction(index);
			// Sized from the shared definition's nine metrics, so every index written below is in
			// range.
			ISample sample = new Sample(SET_DEF.getNumberDefinitions());
			sample.setMetric(0, httptc.getTitle(tran));
			sample.setMetric(1, tran.getMetrics().getDuration());
			sample.setMetric(2, tran.getMetrics().getSize());
			// A transaction without a response leaves the status column empty.
			if (tran.getResponse() != null)
				sample.setMetric(3, tran.getResponse().getStatusLine().getStatusCode());
			sample.setMetric(4, tran.getMetrics().getRequestSize());
			sample.setMetric(5, tran.getMetrics().getResponseSize());
			sample.setMetric(6, tran.getMetrics().getRequestDuration());
			sample.setMetric(7, tran.getMetrics().getResponseDuration());
			sample.setMetric(8, tran.getMetrics().getTimeToFirstByte());
			set.addSample(sample);
		}
		setData(SET_DEF, set);
	}
	
	/**
	 * The title comes from the test case, using the page stored at construction.
	 */
	public String getTitle() {
		return(_testcase.getTitle(_page));
	}

	private HTTPTestCase _testcase;
	private WebPage _page;
	private static MetricSetDefinition SET_DEF = null;
}
