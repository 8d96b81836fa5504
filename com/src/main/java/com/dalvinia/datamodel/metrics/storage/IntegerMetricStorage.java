/*
 * Stores int metrics in a plain int[] with Integer.MIN_VALUE standing for null; add and remove
 * return a new array one longer or shorter that replaces the old one.
 */
package com.dalvinia.datamodel.metrics.storage;

import com.dalvinia.datamodel.metrics.MetricStorage;

public class IntegerMetricStorage
	extends MetricStorage
{
	@Override
	public Object createContainer(int capacity)
	{
		// New slots hold 0, not NULL_VALUE, so unset entries read back as 0 rather than null.
		return new int[capacity];
	}
	
	@Override
	public Object getMetric(Object storage, int index)
	{
		int[] ints = (int[]) storage;
		int result = ints[index];
		
		if (result == NULL_VALUE)
			return null;
		
		return result;
	}
	
	@Override
	public void setMetric(Object storage, int index, Object value)
	{
		int[] ints = (int[]) storage;
		
		// Narrowing from long keeps the low 32 bits, so 4294967297L is stored as 1, and
		// Integer.MIN_VALUE is reserved and reads back as null.
		if (value == null)
			ints[ index ] = NULL_VALUE;
 		else
			ints[ index ] = ((Number) value).intValue();
	}
	
	@Override
	public Object removeMetric(Object storage, int index)
	{
		int[] ints = (int[]) storage;
		int[] result;
		
		result = new int[ ((int[]) storage).length - 1 ];
		System.arraycopy(ints, 0, result, 0, index);
		System.arraycopy(ints, index+1, result, index, ints.length - (index+1));
		
		return result;
	}
	
	@Override
	public Object addMetric(Object storage, Object new_metric)
	{
		int[] ints = (int[]) storage;
		int[] result = new int[ ((int[]) storage).length + 1 ];
		
		System.arraycopy(ints, 0, result, 0, ints.length);
		result[ result.length - 1 ] = ((Number) new_metric).intValue();
		
		return result;
	}
	
	public static final IntegerMetricStorage INSTANCE = new IntegerMetricStorage();
	
	private final int NULL_VALUE = Integer.MIN_VALUE;
	private static final long serialVersionUID = -8322119964355276881L;
}
