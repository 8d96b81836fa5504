package com.dalvinia.datamodel.metrics;

import com.dalvinia.datamodel.metrics.merging.MetricMerger;
import com.dalvinia.datamodel.metrics.storage.ObjectMetricStorage;

import java.awt.Color;
import java.io.Serializable;

/**
 * This class is used to define the metrics that can be collected.
 */
public abstract class MetricDefinition
	implements Serializable
{
	/**
	 * Returns the name to render when this metric is presented in a chart.
	 *
	 * @return	The name of the metric, e.g. "Elapsed Time"
	 */
	public abstract String getName();

	/**
	 * Returns the description of this metric.
	 *
	 * @return
	 */
	public abstract String getDescription();
	
	/**
	 * Returns the name to use when this metric is exported.
	 *
	 * @return	the exported metric name, defaulting to the standard name
	 * from {@link #getName()}
	 */
	public String getExportName()
	{
		// Subclasses can give exported data a different name from the one shown in reports and
		// charts.
		return getName();
	}

	/**
	 * Returns a unique permanent identifier for this definition.
	 * This field should use ASCII characters that avoid filesystem, JVM and
	 * other issues.
	 *
	 * @return
	 */
	public abstract String getId();

	/**
	 * Returns true if this is a numeric metric.  This index controls whether a metric can
	 * be included when rendering a numeric series chart includes a metric. By default, this method returns true
	 * unless explicitly over-ridden.
	 *
	 * @return	The default implementation provided by the base class returns true.
	 */
	public boolean isNumeric()
	{
		return true;
	}

	/**
	 * Returns the number of decimal places of resolution to maintain in chart
	 * labels when using this series of values.
	 *
	 * @return	The default metric returns 0 as most metrics tend to be integers.
	 */
	public int getDefaultChartDecimalPlaces()
	{
		return 0;
	}

	/**
	 * Returns the preferred color when presenting data associated with this metric
	 * in charts, if a custom color isn't asigned.
	 *
	 * @return	The color to use when presenting this metric in a chart.
	 */
	public abstract Color getDefaultColor();

	/**
	 * Returns the default scale factor to apply to the selected metric
	 *
	 * @return	The default scale factor to apply to the metric
	 */
	public float getDefaultScale()
	{
		return 1;
	}

	/**
	 * Returns a {@link MetricRenderer} that should be used to render
	 * metric values for this metric.
	 *
	 * @return	the renderer to use for this metric. This method must not
	 * return null, instead, return {@link MetricRenderer#DEFAULT MetricRenderer.DEFAULT} instead.
	 */
	public MetricRenderer getRenderer()
	{
		// Callers rely on a non-null result; null falls back to MetricRenderer.DEFAULT.
		if ( _renderer == null )
		{
			return MetricRenderer.DEFAULT;
		}
		return _renderer;
	}
	
	/**
	 * Returns a {@link MetricStorage} instance that should be used to
	 * store values for this metric in an {@link IMetricSet}.
	 *
	 * @return	the storage to use for this metric, defaulting to
	 * {@link ObjectMetricStorage#INSTANCE ObjectMetricStorage.INSTANCE}.
	 */
	public MetricStorage getStorage()
	{
		// With no storage set, values are kept as plain objects through the shared
		// ObjectMetricStorage instance.
		if ( _metric_storage == null )
		{
			return ObjectMetricStorage.INSTANCE;
		}
		return _metric_storage;
	}
	
	/**
	 * Returns a metric merger that attempt to merge two or more
	 * parallel values for a metric, e.g. if two elements perform an operation
	 * in parallel, and the corresponding metric record were issued.
	 * @return The merger to use, or null if metric values can't simply be summed.
	 */
	public abstract MetricMerger getParallelMerger();

	/**
	 * Returns a metric merger that attempt to merge two or more
	 * serial values for a metric, e.g. if two elements perform an operation
	 * in serial, and the corresponding metric record were issued.
	 * @return The merger to use, or null if metric values can't simply be summed.
	 */
	public abstract MetricMerger getSerialMerger();


	/**
	 * @param obj	Another object
	 * @return true if both identifiers refer to the same metric
	 */
	@Override
	public abstract boolean equals(
		Object obj );

	/**
	 * Must be consistent with {@link #equals(Object)}.
	 * @return
	 */
	@Override
	public abstract int hashCode();

	static final long serialVersionUID = -1776519635250937045L;

	private MetricRenderer _renderer = null;
	private MetricStorage _metric_storage = null;
}
