package com.peltanor.controller;

import static org.junit.Assert.assertArrayEquals;

import com.dalvinia.datamodel.metrics.Sample;
import com.peltanor.controller.service.resource.MetricsService;

import org.junit.Test;

/**
 * The JSON form of a metrics sample (metrics/set/..., SummaryMetrics events): a Sample reads null
 * past its last metric instead of throwing, so the conversion must end there.
 */
public class MetricsServiceTest
{
	@Test(timeout = 5000)
	public void sampleBecomesItsMetricsInOrder()
	{
		Sample sample = new Sample(3);
		sample.setMetric(0, 2000L);
		sample.setMetric(1, 4);
		sample.setMetric(2, 0.5);
		// Three metrics must give exactly three elements. Reading past index 2 would add a null
		// and fail the comparison.
		assertArrayEquals(new Object[] { 2000L, 4, 0.5 }, MetricsService.toJsonSerializableSampleWrapper(sample).getMetrics());
	}
}
