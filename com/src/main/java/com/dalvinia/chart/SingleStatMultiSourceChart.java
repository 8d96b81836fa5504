package com.dalvinia.chart;

import java.awt.Color;
import java.util.ArrayList;

import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;

/**
 * This class is used to generate a chart that plots multiple data
 * sets all representing the same statistic.
 * 
 */
public class SingleStatMultiSourceChart extends LineChart {
	
	/**
	 * Construct a chart.
	 * 
	 * @param descriptor
	 * 	The <code>ChartDescriptor</code> object describing the data
	 * 	to be charted.
	 * @param items
	 * 	An array of <code>ChartItemDescriptor</code> descriptors	
	 * 	describing how the data is to be graphically rendered.
	 */
	public SingleStatMultiSourceChart(ChartDescriptor descriptor, ChartItemDescriptor[] items) {
		super(descriptor, items);
	}

	@Override
	protected String getAxisLabel(int axis) {
		ArrayList<ChartAxisDescriptor> axes = this._chart_descriptor.getAxes();
		// Labels come only from the descriptor's axes; a dataset without a matching axis gets no
		// label.
		if (axes.size() > axis) {
			return axes.get(axis).getLabel();
		}
		return null;
	}

	@Override
	protected XYItemRenderer createRenderer(int series) {
		// A new renderer is made per series; a null item color keeps the renderer's default paint.
		StandardXYItemRenderer rend = new StandardXYItemRenderer();
		rend.setPlotImages(false);
		Color color = this._item[series]._color;
		if (color != null)
			rend.setPaint(color);
		return rend;
	}

}
