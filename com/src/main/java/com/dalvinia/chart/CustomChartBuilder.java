/*
 * Test entry point that opens a repository, takes one load test result, and charts the average
 * page duration against elapsed time from its summary set. WpiChartFactory builds the chart from
 * four flags passed in that order. The chart is written as a 650 by 400 pixel PNG on a white
 * background. The output stream is closed only if writing succeeds.
 */
package com.dalvinia.chart;

import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;
import com.dalvinia.repository.WptRepository;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.jfree.chart.ChartUtilities;

public class CustomChartBuilder
{
	public static void main(String[] args) throws ClassNotFoundException, IOException
	{
		WptRepository repository = WptRepository.openExistingRepository(new File("D:\\tmp\\sample_site_20090515.wpt"), null);
		LoadtestResult result = repository.getTestResult("5/16/09 3:31 PM 300 users");
		
		TestSummaryMetricDefinition summary_set_def = result.getDefinition().getTestSummaryDefinition();
		
		WpiChart chart = WpiChartFactory.createChart(
				summary_set_def,
				result.getMetricSetMap().getSet(summary_set_def.getSetId()),
				new MetricDefinition[] { PredefinedMetricDefinition.AVG_PAGE_DUR },
				PredefinedMetricDefinition.ELAPSED_TIME,
				true,
				true,
				false,
				false);
		
		FileOutputStream out = new FileOutputStream(new File("D:\\tmp\\chart.png"));
		ChartUtilities.writeChartAsPNG(out, chart.createChart(Color.white), 650, 400);
		out.close();
	}
}
