/*
 * Describes one plotted series: the metric sets and definitions it draws from, and which metric
 * indexes give x and y. It also records which value axis the series uses and how it is drawn.
 * Colour, name, scale, decimal places and the percentage flag are seeded from the y metric's
 * definition. All fields are public, so builders overwrite them directly after construction.
 */
package com.dalvinia.chart;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.renderers.PercentRenderer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.List;

public class ChartItemDescriptor 
{
	/**
	 * Wraps the single set and its definition into one-element lists so both constructors expose
	 * the same list shape.
	 */
	public ChartItemDescriptor(MetricSetDefinition set_def, IMetricSet set, int x_metric_index, int y_metric_index, int axis)
	{
		_set_def = new ArrayList<MetricSetDefinition>();
		_set_def.add(set_def);
		
		_set = new ArrayList<IMetricSet>();
		_set.add(set);
		
		_x_metric_index = x_metric_index;
		_y_metric_index = y_metric_index;
		
		_metric_def = set_def.getDefinition(_y_metric_index);
		_color = _metric_def.getDefaultColor();
		_name = _metric_def.getName();
		_scale = _metric_def.getDefaultScale();
		_decimal_places = _metric_def.getDefaultChartDecimalPlaces();
		
		// Metrics shown with a PercentRenderer are marked as percentages.
		if(_metric_def.getRenderer() instanceof PercentRenderer)
		{
			_percentage = true;
		}
		
		_axis = axis;
	}
	
	/**
	 * Stores the given lists themselves. The list at index j of sets must match index j of
	 * set_defs. Defaults are taken from the first definition, so set_defs must not be empty.
	 */
	public ChartItemDescriptor(List<MetricSetDefinition> set_defs, List<IMetricSet> sets, int x_metric_index, int y_metric_index, int axis)
	{
		_set_def = set_defs;
		_set = sets;
		_x_metric_index = x_metric_index;
		_y_metric_index = y_metric_index;
		_metric_def = set_defs.get(0).getDefinition(_y_metric_index);
		_color = _metric_def.getDefaultColor();
		_name = _metric_def.getName();
		_scale = _metric_def.getDefaultScale();
		_decimal_places = _metric_def.getDefaultChartDecimalPlaces();
		
		if(_metric_def.getRenderer() instanceof PercentRenderer)
		{
			_percentage = true;
		}
		
		_axis = axis;
	}
	
	/**
	 * true gives a 1-pixel stroke with 2 pixels on and 3 off. false clears the stroke, and
	 * renderers then keep their own default.
	 */
	public void setDashedLine(boolean dashed_line)
	{
		if(dashed_line)
		{
			_stroke = new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_ROUND, 0, new float[] { 2, 3 }, 0);
		}
		else
		{
			_stroke = null;
		}
	}
	
	/**
	 * -1 until a caller sets it.
	 */
	public int _control_metric_index = -1;
	public List<IMetricSet> _set;
	public List<MetricSetDefinition> _set_def;
	public MetricDefinition _metric_def;
	public int _x_metric_index;
	public int _y_metric_index;
	/**
	 * Index into ChartDescriptor.getAxes, also used to fall back to this item's name as the axis
	 * label.
	 */
	public int _axis;
	public Color _color;
	public String _name;
	public Stroke _stroke;
	public float _scale;
	public int _decimal_places;	
	public boolean _percentage = false;	
	public boolean _scatter_chart = false;
	public boolean _plot_shapes = false;
}
