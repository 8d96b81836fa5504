/*
 * Stores arbitrary metric values in an Object[] with no sentinel, so null is kept and returned as
 * itself; adding and removing go through ArrayUtils and hand back its resulting array.
 */
package com.dalvinia.datamodel.metrics.storage;

import com.aldelix.util.ArrayUtils;
import com.dalvinia.datamodel.metrics.MetricStorage;

public class ObjectMetricStorage
	extends MetricStorage
{
	@Override
	public Object createContainer(int capacity)
	{
		return new Object[capacity];
	}
	
	@Override
	public Object getMetric(Object storage, int index)
	{
		return ((Object[]) storage)[ index ];
	}
	
	@Override
	public void setMetric(Object storage, int index, Object value)
	{
		((Object[]) storage)[ index ] = value;
	}
	
	@Override
	public Object removeMetric(Object storage, int index)
	{
		// Callers must replace their container with the returned array, as with the primitive
		// stores.
		return ArrayUtils.removeIndex((Object[]) storage, index);
	}
	
	@Override
	public Object addMetric(Object storage, Object new_metric)
	{
		return ArrayUtils.addTo((Object[]) storage, new_metric);
	}
	
	public static final ObjectMetricStorage INSTANCE = new ObjectMetricStorage();
	
	private static final long serialVersionUID = -6335116419172067583L;
}
