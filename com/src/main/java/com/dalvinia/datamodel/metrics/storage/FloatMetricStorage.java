/*
 * Stores float metrics in a plain float[] with NULL_VALUE standing for null; add and remove return
 * a new array one longer or shorter that replaces the old one.
 */
package com.dalvinia.datamodel.metrics.storage;

import com.dalvinia.datamodel.metrics.MetricStorage;

public class FloatMetricStorage
	extends MetricStorage
{
	@Override
	public Object createContainer(int capacity)
	{
		return new float[capacity];
	}
	
	@Override
	public Object getMetric(Object storage, int index)
	{
		float[] floats = (float[]) storage;
		float result = floats[index];
		
		// Float.MIN_VALUE is the smallest positive float, about 1.4e-45, so a stored value equal
		// to it reads back as null.
		if (result == NULL_VALUE)
			return null;
		
		return result;
	}
	
	@Override
	public void setMetric(Object storage, int index, Object value)
	{
		float[] floats = (float[]) storage;
		
		if (value == null)
			floats[ index ] = NULL_VALUE;
 		else
			floats[ index ] = ((Number) value).floatValue();
	}
	
	@Override
	public Object removeMetric(Object storage, int index)
	{
		float[] floats = (float[]) storage;
		float[] result;
		
		// Keeps [0, index) then shifts the tail left: for length 4 and index 1 the second copy
		// moves 4 - 2 = 2 elements; an empty array fails at the allocation with
		// NegativeArraySizeException.
		result = new float[ ((float[]) storage).length - 1 ];
		System.arraycopy(floats, 0, result, 0, index);
		System.arraycopy(floats, index+1, result, index, floats.length - (index+1));
		
		return result;
	}
	
	@Override
	public Object addMetric(Object storage, Object new_metric)
	{
		float[] floats = (float[]) storage;
		float[] result = new float[ ((float[]) storage).length + 1 ];
		
		System.arraycopy(floats, 0, result, 0, floats.length);
		result[ result.length - 1 ] = ((Number) new_metric).floatValue();
		
		return result;
	}
	
	public static final FloatMetricStorage INSTANCE = new FloatMetricStorage();
	
	private final float NULL_VALUE = Float.MIN_VALUE;
	private static final long serialVersionUID = 7244248988902426747L;
}
