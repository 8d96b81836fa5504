/*
 * Builds a stacked vertical bar chart with JFreeChart from a chart descriptor and an array of item
 * descriptors. createChart first flattens every sample of every item's metric sets into a category
 * dataset through createDataset. It then styles the legend, the plot and the range axis from the
 * descriptor's first axis, and colours one series per item. setAxisAppearance is static and can be
 * reused for any JFreeChart axis. Both live-update methods throw, so this chart can only be drawn
 * once from data that is already collected.
 */
package com.dalvinia.chart;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.Axis;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.chart.renderer.xy.XYDotRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.RangeType;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.ui.RectangleInsets;

public class BarChart implements WpiChart
{
	public BarChart(ChartDescriptor chart_descriptor, ChartItemDescriptor[] item)
	{
		_chart_descriptor = chart_descriptor;
		_item = item;
	}
	
	public ChartDescriptor getChartDescriptor()
	{
		return _chart_descriptor;
	}

	public int getNumberChartItemDescriptors()
	{
		return _item.length;
	}

	public ChartItemDescriptor getChartItemDescriptor(int index)
	{
		return _item[index];
	}

	/**
	 * A bar chart draws from a single category dataset, so this count is fixed.
	 */
	public int getNumberDatasources()
	{
		return 1;
	}
	
	/**
	 * A label the descriptor sets for this axis index wins. If the descriptor has fewer axes, the
	 * name of the first item whose _axis equals the index is used. With no axes and items on axes
	 * 0 and 1, asking for axis 1 returns the name of the first item on axis 1. If nothing matches,
	 * the result is null.
	 */
	protected String getAxisLabel(int axis)
	{
		ArrayList<ChartAxisDescriptor> axes = _chart_descriptor.getAxes();
		
		if(axes.size() > axis)
		{
			return axes.get(axis).getLabel();
		}
		else
		{
			for(int i = 0; i < _item.length; i++)
			{
				if(_item[i]._axis == axis)
				{
					return _item[i]._name;
				}
			}
			
			return null;
		}
	}
	
	protected XYItemRenderer createRenderer(int index)
	{
		XYItemRenderer renderer;

		// Scatter items get dots only. Other items get a line renderer with images turned off. The
		// item's colour and stroke go on series 0, since each renderer here serves one item.
		if(_item[index]._scatter_chart)
		{
			renderer = new XYDotRenderer();
		}
		else
		{
			StandardXYItemRenderer item_renderer = new StandardXYItemRenderer();
			item_renderer.setPlotImages(false);
			renderer = item_renderer;
		}

		if(_item[index]._color != null)
		{
			renderer.setSeriesPaint(0, _item[index]._color);
		}

		if(_item[index]._stroke != null)
		{
			renderer.setSeriesStroke(0, _item[index]._stroke);
		}
		
		return renderer;
	}

	/**
	 * The x-axis metric's name becomes the domain label, so the descriptor must have an x-axis
	 * metric. The legend flag comes from the descriptor, tooltips are on and URLs are off.
	 */
	public JFreeChart createChart(Color back_color)
	{
		CategoryDataset dataset = createDataset();

		JFreeChart chart = ChartFactory.createStackedBarChart(
				null, 
				
				_chart_descriptor.getXAxisMetric().getName(),
				TextFactory.getText("Items"),
				dataset, 
				PlotOrientation.VERTICAL,
				_chart_descriptor.isShowLegend(), 
				true, 
				false);

		chart.setBackgroundPaint(back_color);
		
		LegendTitle legend = chart.getLegend();
		
		// createStackedBarChart creates no legend when isShowLegend is false, so the legend may be
		// null here.
		if(legend != null)
		{
			legend.setItemPaint(FONT_COLOR);
			legend.setItemFont(BOLD_FONT);
			legend.setBorder(new BlockBorder(FONT_COLOR));
		}
		
		CategoryPlot plot = (CategoryPlot)chart.getPlot();

		// customize the plot's appearance:
		plot.setBackgroundPaint(Color.white);
		plot.setAxisOffset(new RectangleInsets(5.0, 5.0, 5.0, 5.0));
		plot.setDomainGridlinePaint(Color.lightGray);
		plot.setRangeGridlinePaint(Color.lightGray);

		// configure the range axis:
		NumberAxis range = (NumberAxis)plot.getRangeAxis(0);
		// Integer tick units keep counts from showing fractional ticks.
		range.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
		
		if(_chart_descriptor.getAxes().size() > 0)
		{
			ChartAxisDescriptor axis = _chart_descriptor.getAxes().get(0);
			
			// A fixed range turns auto-range off so the axis keeps its min and max exactly.
			// Otherwise auto-range stays positive-only, and the axis may or may not stretch to
			// zero.
			if(axis.isFixedRange())
			{
				range.setAutoRange(false);
				range.setRange(axis.getRangeMin(), axis.getRangeMax());
			}
			else
			{
				range.setRangeType(RangeType.POSITIVE);
				range.setAutoRangeIncludesZero(axis.isIncludeZero());
			}
		}
		else
		{
			range.setRangeType(RangeType.POSITIVE);
		}

		if(_chart_descriptor.isShowAxisLabels())
		{
			range.setLabel(getAxisLabel(0));
		}

		setAxisAppearance(range);

		// apply colors
		for(int i = 0; i < _item.length; i++)
		{
			// Item i's colour and a round dash of 5 go on renderer series i, and items are taken
			// in array order.
			plot.getRenderer().setSeriesPaint(i, _item[i]._color);
			plot.getRenderer().setSeriesStroke(i, new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1, new float[] { 5 }, 0));
		}

		CategoryAxis domain = plot.getDomainAxis();
		setAxisAppearance(domain);
		// Labels are rotated to vertical so that many x values fit side by side.
		domain.setCategoryLabelPositions(CategoryLabelPositions.UP_90);

		return chart;
	}

	/**
	 * Uses the shared grey as the font colour.
	 */
	public static void setAxisAppearance(Axis axis)
	{
		setAxisAppearance(axis, FONT_COLOR);
	}

	public static void setAxisAppearance(Axis axis, Color font_color)
	{
		axis.setLabelPaint(font_color);
		axis.setLabelFont(BOLD_FONT);
		axis.setAxisLinePaint(font_color);
		axis.setTickLabelPaint(font_color);
		axis.setTickLabelFont(FONT);
		axis.setTickMarkPaint(font_color);
	}
	
	/**
	 * Each sample adds one cell. The row key is the y metric's name taken from that set's own
	 * definition, and the column key is the sample's x metric value. Sets sharing a y metric name
	 * therefore stack into one row. addValue replaces a cell that already exists, so a repeated x
	 * value within a row keeps only the last sample.
	 */
	private CategoryDataset createDataset()
	{
		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		
		for(int i = 0; i < _item.length; i++)
		{
			ChartItemDescriptor item = _item[i];

			for(int j = 0; j < _item[i]._set.size(); j++)
			{
				IMetricSet metric_set = _item[i]._set.get(j);
				MetricSetDefinition metric_set_def = _item[i]._set_def.get(j);
				
				for(ISample sample : metric_set.getSampleList())
				{
					// The y metric must be a Number and the x metric a Comparable, or these casts
					// throw ClassCastException.
					Number y_value = ((Number)sample.getMetric(item._y_metric_index));
					String name = metric_set_def.getDefinition(item._y_metric_index).getName();
					Comparable x_value = (Comparable)sample.getMetric(item._x_metric_index);
					
					dataset.addValue(y_value, name, x_value);
				}
			}
		}

		return dataset;
	}

	/**
	 * Bar charts are built once and have no listeners, so the live-update calls are rejected
	 * outright.
	 */
	public void destroy()
	{
		throw new IllegalStateException("BarChart does not support live updates");
	}

	public Object getModificationLock()
	{
		throw new IllegalStateException("BarChart does not support live updates");
	}

	protected ChartItemDescriptor[] _item;
	protected ChartDescriptor _chart_descriptor;
	
	/**
	 * Shared by the legend and both axes: bold for labels, plain for tick labels.
	 */
	private static final Font FONT = new Font("verdana", Font.PLAIN, 14);
	private static final Font BOLD_FONT = new Font("verdana", Font.BOLD, 14);
	private static final Color FONT_COLOR = new Color(102, 102, 102);
}
