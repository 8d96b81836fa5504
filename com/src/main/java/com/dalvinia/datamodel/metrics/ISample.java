package com.dalvinia.datamodel.metrics;

import java.io.Serializable;

/**
 * A row of metric values addressed by zero-based metric index.
 */
public interface ISample
	extends Serializable
{
	/**
	 * Returns a shallow copy of the current sample that can be attached to 
	 * another data set.
	 * @return
	 */
	public ISample shallowCopy();

	/**
	 * Returns a specific metric from the sample.
	 * The metric indices need to match sequentially, starting at 0.
	 * The number of metrics available is implementation defined.
	 * 
	 * @param metric_id	The metric to query
	 * @return An Object instance that can be rendered using {@link MetricRenderer}.
	 * The return value might be null if a metric has not value. The callers
	 * should understand the implications of receiving a null value.
	 */
	public Object getMetric(
		int metric_id );
	
	/**
	 * Sets a specific metric.
	 * @param metric_id	The metric index to set the value for. The metric indices need to 
	 * match sequentially, starting at 0. The number of metrics available is implementation 
	 * defined.
	 * @param metric	The new metric value. A null value can be used to remove a metric
	 * from the sample.
	 */
	public void setMetric( 
		int metric_id,
		Object metric );
	
	/**
	 * Sets a specific metric on an existing sample. If the array is not large enough for the 
	 * targt metric, the array will be expanded by adding enough elements so that the metric
	 * can be stored in this sample. 
	 * @param metric_id	the metric index to set.
	 * @param metric	The new metric value. If null is used, the current value will be set to null,
	 * but the metric array will be left untouched, e.g. the number of elements will not be reduced.
	 */
	public void setOptionalMetric( 
		int metric_id,
		Object metric );
}
