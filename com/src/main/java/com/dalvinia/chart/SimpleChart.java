package com.dalvinia.chart;

import java.util.ArrayList;
import java.util.List;

import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.chart.renderer.xy.XYDotRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;

/**
 * A class that handles a simple chart with only one data
 * set per series.
 * 
 */
public class SimpleChart extends LineChart {
	
	/**
	 * Constructs a chart.
	 * @param descriptor
	 * 	A <code>ChartDescriptor</code> object describing the general 
	 * 	parameters of the chart as well as the data series.
	 * @param items
	 * 	An array of <code>ChartItemDescriptor</code> objects which are
	 * 	used to configure both the source data for the chart as well as
	 * 	the specific plotting for the data series.
	 */
	public SimpleChart(ChartDescriptor descriptor, ChartItemDescriptor[] items) {
		super(descriptor, items);
	}
	
	/**
	 * Converts the list to an array in list order, so list index i becomes series i.
	 */
	public SimpleChart(ChartDescriptor descriptor, List<ChartItemDescriptor> items) {
		super(descriptor, items.toArray(new ChartItemDescriptor[items.size()]));
	}

	@Override
	protected String getAxisLabel(int axis) {
		// Axes listed in the descriptor take priority; the item names are used only for axis
		// numbers beyond that list.
		ArrayList<ChartAxisDescriptor> axes = this._chart_descriptor.getAxes();
		if (axes.size() > axis) {
			return axes.get(axis).getLabel();
		}
		// Falls back to the name of the first item plotted on this axis; null when no item uses
		// it.
		for (int i = 0; i < this._item.length; i++)
			if (this._item[i]._axis == axis)
				return this._item[i]._name;
		return null;
	}

	@Override
	protected XYItemRenderer createRenderer(int series) {
		XYItemRenderer rend;
		// Scatter items get dots only, so the shape and line settings do not apply to them.
		if (this._item[series]._scatter_chart) {
			rend = new XYDotRenderer();
		} else {
			rend = new StandardXYItemRenderer();
			((StandardXYItemRenderer)rend).setBaseShapesVisible(this._item[series]._plot_shapes);
		}
		// Each renderer serves one series, so its paint and stroke are set on series index 0.
		if (this._item[series]._color != null)
			rend.setSeriesPaint(0, this._item[series]._color);
		if (this._item[series]._stroke != null)
			rend.setSeriesStroke(0, this._item[series]._stroke);
		return rend;
	}
	
}
