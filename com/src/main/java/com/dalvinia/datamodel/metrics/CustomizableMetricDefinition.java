package com.dalvinia.datamodel.metrics;

import com.aldelix.util.iNamed;
import com.dalvinia.chart.WpiChartFactory;
import com.dalvinia.datamodel.metrics.merging.MetricMerger;

import java.awt.Color;

/**
 * An implementation of {@link MetricDefinition} that provides support for metrics that
 * have characteristics that can be customized at runtime.
 * Instances are identified by their serial ID, which is used for {@link #getId()},
 * equality and hashing.
 * <br>
 * The following attributes of a metric definition can be adjusted:
 * <ul>
 * <li>{@link #setDefaultColor(Color)} which controls the color used in charts.
 * <li>{@link #setName(String)} which controls the name that is associated with the metric,and hence is presented
 * in reports and charts.
 * <li>{@link #setDescription(String)}.
 * <li>{@link #setNumeric(boolean)} is used to indicate whether the metric reports a numeric value. By default, all
 * metrics are assumed to report a numeric value.
 * <li>{@link #setRenderer(MetricRenderer)},{@link #suggestRenderer(MetricRenderer)} to set the
 * metric renderer used to format values for this definition.
 * </ul>
 */
public class CustomizableMetricDefinition
	extends MetricDefinition
	implements Cloneable, iNamed
{
	/**
	 * Construct a metric definition for a custom metric with a given serial ID.
	 * @param serial_id	the unique identifier for this custom metric definition.
	 */
	public CustomizableMetricDefinition( 
		String serial_id )
	{
		// The serial ID sets identity, hashing, the default name and the default color, so it must
		// not be null.
		_serial_id = serial_id;
	}
	
	/**
	 * Returns the preferred color when presenting data associated with this metric
	 * in charts, if a custom color isn't asigned.
	 *
	 * @return
	 */
	@Override
	public synchronized Color getDefaultColor()
	{
		// The default color is computed lazily once and then stored, so later calls to
		// findDefaultColor overrides do not change an already read color.
		if ( _color == null )
		{
			setDefaultColor( findDefaultColor() );
		}
		return _color;
	}
	
	/**
	 * Find the default color for a custom metric
	 * @return
	 */
	protected Color findDefaultColor()
	{
		// The same serial ID always gives the same default color; Math.abs of Integer.MIN_VALUE
		// stays negative.
		return WpiChartFactory.getDefaultColor( Math.abs( _serial_id.hashCode() ) );
	}

	/**
	 * Sets a custom color for the metric.
	 * @param color
	 */
	public synchronized void setDefaultColor(
		Color color )
	{
		_color = color;
	}

	/**
	 * Provide a description for the metric. By default this is an empty string.
	 *
	 * @return	description
	 */
	@Override
	public synchronized String getDescription()
	{
		// Reading a null description stores the default, so setDescription(null) only resets it
		// until the next read.
		if ( _description == null )
		{
			setDescription( findDefaultDescription() );
		}
		return _description;
	}
	
	/**
	 * Digs up a default description for the custom metric.
	 * By default returns an empty string.
	 * @return
	 */
	protected String findDefaultDescription()
	{
		return "";
	}
	
	/**
	 * Sets a custom description for this metric.
	 * @param description
	 */
	public synchronized void setDescription(
		String description )
	{
		_description = description;
	}

	/**
	 * Returns true if this is a numeric metric. By default, this method returns true
	 * unless changed with {@link #setNumeric(boolean)}.
	 *
	 * @return
	 */
	@Override
	public synchronized boolean isNumeric()
	{
		return _numeric;
	}

	/**
	 * Sets a flag indicating whether the metric values are numeric.
	 * @param b
	 */
	public synchronized void setNumeric(
		boolean b )
	{
		_numeric = b;
	}

	/**
	 * Returns a unique permanent identifier for this definition.
	 *
	 * @return the serial ID
	 */
	@Override
	public String getId()
	{
		return _serial_id;
	}
	
	/**
	 * Returns a metric merger that attempt to merge two or more
	 * parallel values for a metric.
	 * @return null, custom metrics are not merged.
	 */
	@Override
	public MetricMerger getParallelMerger()
	{
		return null;
	}

	/**
	 * Returns a metric merger that attempt to merge two or more
	 * serial values for a metric.
	 * @return null, custom metrics are not merged.
	 */
	@Override
	public MetricMerger getSerialMerger()
	{
		return null;
	}
	
	/**
	 * Returns the name to render when this metric is presented in a chart.
	 *
	 * @return	The name of the metric.
	 */
	@Override
	public synchronized String getName()
	{
		// The default name is the serial ID unless findDefaultName is overridden; like the other
		// lazy getters it is stored on first read.
		if ( _name == null )
		{
			setName( findDefaultName() );
		}
		return _name;
	}
	
	/**
	 * Digs up a default name for custom metric
	 * @return
	 */
	protected String findDefaultName()
	{
		return _serial_id;
	}
	
	/**
	 * Sets a custom name.
	 * @param name the new name to use for the metric
	 */
	@Override
	public synchronized void setName(
		String name )
	{
		_name = name;
	}
	
	/**
	 * Returns a {@link MetricRenderer} that should be used to render
	 * metric values for this metric.
	 *
	 * @return the renderer to use for this metric, or
	 * {@link MetricRenderer#DEFAULT MetricRenderer.DEFAULT} if none is set.
	 */
	@Override
	public synchronized MetricRenderer getRenderer()
	{
		// This keeps a separate _renderer from the base class field, which it shadows; null always
		// reads as MetricRenderer.DEFAULT.
		if ( _renderer == null )
		{
			return MetricRenderer.DEFAULT;
		}
		return _renderer;
	}
	
	/**
	 * Sets a renderer for the custom metric	
	 * @param renderer the metric renderer to use for the metric. A null
	 * value can be used to revert to the default renderer.
	 */
	public synchronized void setRenderer(
		MetricRenderer renderer )
	{
		_renderer = renderer;
	}
	
	/**
	 * Suggests a default renderer to be used if none has been speficied. This 
	 * method will not overwrite renderers set by {@link #setRenderer(MetricRenderer)}.
	 * @param renderer
	 */
	public synchronized void suggestRenderer(
		MetricRenderer renderer )
	{
	    // Only fills an empty renderer slot, so an explicit setRenderer always takes precedence
	    // over suggestions in either order.
	    if ( _renderer == null )
	    {
	        _renderer = renderer;
	    }
	}
	
	/**
	 * Imnplemented in terms of the metric identifier.
	 * @param obj	Another object to compare with
	 * @return whether this object is equal to obj
	 */
	@Override
	public boolean equals(
		Object obj )
	{
		// Equality uses only the serial ID; a changed name, color or renderer does not affect
		// equality or hashing.
		return ( obj instanceof CustomizableMetricDefinition ) &&
			_serial_id.equals( ( (CustomizableMetricDefinition)obj )._serial_id );
	}

	/**
	 * Implemented in terms of the metric identifier.
	 * @return
	 */
	@Override
	public int hashCode()
	{
		return _serial_id.hashCode();
	}
	
	
	/**
	 * Overridden to provide the metric name.
	 * @return
	 */
	@Override
	public String toString()
	{
		return getName();
	}
	
	final protected String _serial_id;
	private boolean _numeric = true;
	private Color _color = null;
	private String _name = null;
	private String _description = null;
	private MetricRenderer _renderer = null;

	private static final long serialVersionUID = -3103822267582462711L;
}
