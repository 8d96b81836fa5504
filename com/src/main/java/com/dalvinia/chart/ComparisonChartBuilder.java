/*
 * Builds a chart that compares two load test results metric by metric. For each requested metric
 * it makes a pair of items, the first from result with a dashed stroke and the second from comp,
 * and adds one axis per metric. Summary metrics come first, then server metrics. The finished
 * descriptor and items are returned as a SimpleChart. main opens a repository, builds one
 * comparison and writes it as a PNG.
 */
package com.dalvinia.chart;

import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;
import com.dalvinia.repository.WptRepository;

import java.awt.BasicStroke;
import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.jfree.chart.ChartUtilities;

public class ComparisonChartBuilder
{ 
	/**
	 * Renders 650 by 400 pixels on a white background. The output stream is closed only if writing
	 * succeeds.
	 */
	public static void main(String[] args) throws ClassNotFoundException, IOException
	{
		WptRepository repository = WptRepository.openExistingRepository(new File("D:\\tmp\\iis7_compression.wpt"), null);

		LoadtestResult raw = repository.getTestResult("100KB file (raw)");
		LoadtestResult compressed = repository.getTestResult("100KB file (compressed)");
		
		WpiChart chart = ComparisonChartBuilder.createSummaryServerComparisonChart(
				raw, 
				compressed, 
				new MetricDefinition[]{}, 
				new MetricDefinition[]{ PredefinedMetricDefinition.CPU_PCT, PredefinedMetricDefinition.NETWORK_BYTES_TX_PERSEC }); 
		
		FileOutputStream out = new FileOutputStream(new File("D:\\tmp\\chart.png"));
		ChartUtilities.writeChartAsPNG(out, chart.createChart(Color.white), 650, 400);
		out.close();
	}
	
	/**
	 * Slots 2k and 2k+1 of the item array hold metric k for result and comp, both on axis k. With
	 * 1 summary and 2 server metrics there are 6 items and 3 axes. The first server metric then
	 * has metric_index 1, so it fills slots 2 and 3 and uses axis 1.
	 */
	public static WpiChart createSummaryServerComparisonChart(LoadtestResult result, LoadtestResult comp, MetricDefinition[] summary_y_def, MetricDefinition[] perfmon_y_def)
	{
		// Two items, one per result, for each requested metric.
		ChartItemDescriptor[] item = new ChartItemDescriptor[(summary_y_def.length * 2) + (perfmon_y_def.length * 2)];

		TestSummaryMetricDefinition summary_def = result.getDefinition().getTestSummaryDefinition();
		TestSummaryMetricDefinition comp_summary_def = comp.getDefinition().getTestSummaryDefinition();

		int axis = 0;
		int metric_index = 0;
		// Each summary and perfmon metric adds one axis descriptor, at the index of its metric.
		ChartAxisDescriptor[] axis_descriptors = new ChartAxisDescriptor[summary_y_def.length + perfmon_y_def.length];
		
		for(int j = 0; j < summary_y_def.length; j++)
		{
			// Both items in a pair plot the metric against elapsed time, taking each index from
			// that result's own summary definition.
			item[metric_index * 2] = new ChartItemDescriptor(
					summary_def, 
					result.getMetricSetMap().getSet(summary_def.getSetId()),
					summary_def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME),
					summary_def.findDefinitionIndex(summary_y_def[j]),
					metric_index);
			
			// Dashing only the first item of a pair keeps the two results apart when their colours
			// match.
			item[metric_index * 2].setDashedLine(true);
			
			item[(metric_index * 2) + 1] = new ChartItemDescriptor(
					comp_summary_def, 
					comp.getMetricSetMap().getSet(comp_summary_def.getSetId()),
					comp_summary_def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME),
					comp_summary_def.findDefinitionIndex(summary_y_def[j]),
					metric_index);
			
			metric_index++;

			axis_descriptors[axis] = new ChartAxisDescriptor();
			axis_descriptors[axis].setLabel(summary_y_def[j].getName());

			axis++;
		}
		
		for(int j = 0; j < perfmon_y_def.length; j++)
		{
			// Server metrics are always read from the first server metric definition of each
			// result.
			MetricSetDefinition perfmon_metric_set_def = result.getDefinition().getServerDefinition().getServerMetricDefinitions().get(0);
			MetricSetDefinition comp_perfmon_metric_set_def = comp.getDefinition().getServerDefinition().getServerMetricDefinitions().get(0);

			item[metric_index * 2] = new ChartItemDescriptor(
					perfmon_metric_set_def,
					result.getMetricSetMap().getSet(perfmon_metric_set_def.getSetId()),
					summary_def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME),
					perfmon_metric_set_def.findDefinitionIndex(perfmon_y_def[j]),
					metric_index);
			
			// Both items in a pair have the same metric name, so each is prefixed with its
			// result's name to tell them apart in the legend.
			item[metric_index * 2]._name = result.getName() + " - " + perfmon_y_def[j].getName();
			// Same dash pattern that setDashedLine(true) applies.
			item[metric_index * 2]._stroke = new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_ROUND, 0, new float[] { 2, 3 }, 0);
			
			item[(metric_index * 2) + 1] = new ChartItemDescriptor(
					comp_perfmon_metric_set_def,
					comp.getMetricSetMap().getSet(comp_perfmon_metric_set_def.getSetId()),
					comp_summary_def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME),
					comp_perfmon_metric_set_def.findDefinitionIndex(perfmon_y_def[j]),
					metric_index);
			
			item[(metric_index * 2) + 1]._name = comp.getName() + " - " + perfmon_y_def[j].getName();

			metric_index++;

			axis_descriptors[axis] = new ChartAxisDescriptor();
			axis_descriptors[axis].setLabel(perfmon_y_def[j].getName());

			axis++;			
		}
		
		ChartDescriptor chart_descriptor = new ChartDescriptor(true, true, PredefinedMetricDefinition.ELAPSED_TIME);
		// Not rolling. The point cap still comes from the system properties.
		chart_descriptor.setRollingChart(false, SystemProperties.getInstance().getLiveChartSamples());
		
		for(ChartAxisDescriptor axis_descriptor : axis_descriptors)
		{
			chart_descriptor.addAxisDescriptor(axis_descriptor);
		}

		return new SimpleChart(chart_descriptor, item);
	}
}
