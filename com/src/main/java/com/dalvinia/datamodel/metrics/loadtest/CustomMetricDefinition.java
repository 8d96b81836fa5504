package com.dalvinia.datamodel.metrics.loadtest;

import com.dalvinia.datamodel.metrics.CustomizableMetricDefinition;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.merging.MetricMerger;

import java.awt.Color;
import java.util.UUID;

/**
 * A {@link MetricDefinition} that allows some properties to
 * be changed in order to customize the user interface.
 */
public class CustomMetricDefinition 
	extends MetricDefinition
{
	/**
	 * Constructor.
	 * 
	 * @param id required, the unique identifier for this metric. Generally
	 * implementations should use some kind of GUID metric to guarantee uniqueness.
	 * @param name the name of the metric
	 * @param description the description of the metric
	 * @param color the default color for this metric.
	 * @param numeric <code>true</code> if the metric is numeric in nature or if it is
	 * 						a flag.
	 * @param renderer how to render the metric.
	 * 
	 * @see CustomizableMetricDefinition
	 */
	public CustomMetricDefinition(String id,
								  String name,
								  String description,
								  Color color,
								  boolean numeric,
								  MetricRenderer renderer)
	{
		// Mergers are not set by this constructor, so getParallelMerger and getSerialMerger return
		// null for instances built here.
		this._id = id;
		this._name = name;
		this._description = description;
		this._color = color;
		this._numeric = numeric;
		this._renderer = renderer;
	}
	
	/**
	 * Copy constructor
	 * 
	 * @param metricDefinition the metric definition to copy
	 * 
	 * @throws NullPointerException if metricDefinition is <code>null</code>
	 */
	public CustomMetricDefinition(MetricDefinition metricDefinition)
	{
		// the copy gets a newly generated unique id
		this._id = UUID.randomUUID().toString();
		
		this._name = metricDefinition.getName();
		this._description = metricDefinition.getDescription();
		this._color = metricDefinition.getDefaultColor();
		this._numeric = metricDefinition.isNumeric();
		this._renderer = metricDefinition.getRenderer();
		this._serial_merger = metricDefinition.getSerialMerger();
		this._parallel_merger = metricDefinition.getParallelMerger();
		// The scale is taken from the source, so the field's default of 1.0 applies only to the
		// first constructor.
		this._scale = metricDefinition.getDefaultScale();
	}
	
	@Override
	public String getId()
	{
		return this._id;
	}

	@Override
	public String getName()
	{
		return this._name;
	}

	@Override
	public String getDescription()
	{
		return this._description;
	}

	@Override
	public Color getDefaultColor()
	{
		return this._color;
	}
	
	/**
	 * Sets the default color used to render this metric
	 * 
	 * @param color the new default color
	 */
	public void setDefaultColor(Color color)
	{
		this._color = color;
	}
	
	@Override
	public boolean equals(Object rhs)
	{
		if (rhs instanceof CustomMetricDefinition) {
			// Equality depends only on the id; name, color and the other mutable properties are
			// ignored, so renaming keeps the object equal.
			return this._id.equals(((CustomMetricDefinition)rhs)._id);
		}
		return false;
	}
	
	@Override
	public int hashCode()
	{
		// The hash mixes in CustomizableMetricDefinition.class rather than this class. Because it
		// uses only the id, it stays consistent with equals. A null id makes both methods throw.
		return CustomizableMetricDefinition.class.hashCode() ^ this._id.hashCode();
	}

	@Override
	public boolean isNumeric()
	{
		return this._numeric;
	}
	
	@Override
	public MetricRenderer getRenderer()
	{
		return this._renderer;
	}

	@Override
	public MetricMerger getParallelMerger()
	{
		return this._parallel_merger;
	}

	@Override
	public MetricMerger getSerialMerger()
	{
		return this._serial_merger;
	}
	
	/**
	 * Sets the new name of the metric
	 * 
	 * @param name the new name of the metric
	 */
	public void setName(String name)
	{
		this._name = name;
	}

	@Override
	public float getDefaultScale()
	{
		return this._scale;
	}
	
	private String		_id;
	private String 		_name;
	private String 		_description;
	private Color		_color;
	private boolean		_numeric;
	private MetricRenderer 	_renderer;
	private MetricMerger	_parallel_merger;
	private MetricMerger	_serial_merger;
	private float			_scale = 1.0f;
}
