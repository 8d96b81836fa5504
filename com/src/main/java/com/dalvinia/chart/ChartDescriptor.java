/*
 * Collects chart-wide settings: legend and axis-label flags, the x-axis metric, value axis
 * descriptors, markers, and the rolling and bar flags. Chart classes read the axis list by index,
 * so index 0 is the first value axis and item descriptors refer to axes by that position.
 */
package com.dalvinia.chart;

import com.dalvinia.datamodel.metrics.MetricDefinition;

import java.util.ArrayList;

public class ChartDescriptor
{
	public ChartDescriptor(boolean show_legend, boolean show_axis_labels)
	{
		_show_legend = show_legend;
		_show_axis_labels = show_axis_labels;
	}

	/**
	 * BarChart.createChart reads the x-axis metric's name, so a descriptor used there needs this
	 * constructor.
	 */
	public ChartDescriptor(boolean show_legend, boolean show_axis_labels, MetricDefinition x_axis_metric_def)
	{
		this(show_legend, show_axis_labels);
		_x_axis_metric_def = x_axis_metric_def;
	}

	public boolean isShowAxisLabels()
	{
		return _show_axis_labels;
	}

	public void setShowAxisLabels(boolean show_axis_labels)
	{
		_show_axis_labels = show_axis_labels;
	}

	public boolean isShowLegend()
	{
		return _show_legend;
	}

	public void setShowLegend(boolean show_legend)
	{
		_show_legend = show_legend;
	}

	/**
	 * Replaces all axes with one new axis per label, each auto-ranged and sharing the same
	 * include-zero flag. An empty array leaves no axes.
	 */
	public void setAxisLabels(String[] labels, boolean include_zero)
	{
		_axes.clear();
		
		for(String label : labels)
		{
			ChartAxisDescriptor axis = new ChartAxisDescriptor();
			axis.setLabel(label);
			axis.setIncludeZero(include_zero);
			_axes.add(axis);
		}
	}
	
	/**
	 * Appends after any existing axes, so the order of calls decides each axis's index.
	 */
	public void addAxisDescriptor(ChartAxisDescriptor axis_desc)
	{
		_axes.add(axis_desc);
	}
	
	/**
	 * Returns the live list, not a copy, so changes made by callers affect this descriptor.
	 */
	public ArrayList<ChartAxisDescriptor> getAxes()
	{
		return _axes;
	}

	public MetricDefinition getXAxisMetric()
	{
		return _x_axis_metric_def;
	}
	
	public void addMarker(MarkerDescriptor marker)
	{
		_markers.add(marker);
	}
	
	public ArrayList<MarkerDescriptor> getMarkers()
	{
		return _markers;
	}
	
	public void setRollingChart(boolean rolling_chart, int max_rolling_points)
	{
		_rolling_chart = rolling_chart;
		_max_rolling_points = max_rolling_points;
	}
	
	public boolean isRollingChart()
	{
		return _rolling_chart;
	}
	
	public int getMaxRollingPoints()
	{
		return _max_rolling_points;
	}

	public boolean isBarChart()
	{
		return _bar_chart;
	}
	
	public void setBarChart(boolean bar_chart)
	{
		_bar_chart = bar_chart;
	}
	
	private boolean _show_axis_labels = false;
	private boolean _show_legend = false;
	private MetricDefinition _x_axis_metric_def;
	private boolean _bar_chart = false;
	private boolean _rolling_chart = false;
	/**
	 * Default cap of 100 points, used when the rolling settings are never changed.
	 */
	private int _max_rolling_points = 100;
	
	private ArrayList<MarkerDescriptor> _markers = new ArrayList<MarkerDescriptor>();
	private ArrayList<ChartAxisDescriptor> _axes = new ArrayList<ChartAxisDescriptor>();
}
