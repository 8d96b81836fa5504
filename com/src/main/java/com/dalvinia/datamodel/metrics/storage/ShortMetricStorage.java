/*
 * Stores short metrics in a plain short[] with Short.MIN_VALUE standing for null; add and remove
 * return a new array one longer or shorter that replaces the old one.
 */
package com.dalvinia.datamodel.metrics.storage;

import com.dalvinia.datamodel.metrics.MetricStorage;

public class ShortMetricStorage
	extends MetricStorage
{
	@Override
	public Object createContainer(int capacity)
	{
		return new short[capacity];
	}
	
	@Override
	public Object getMetric(Object storage, int index)
	{
		short[] shorts = (short[]) storage;
		short result = shorts[index];
		
		if (result == NULL_VALUE)
			return null;
		
		return result;
	}
	
	@Override
	public void setMetric(Object storage, int index, Object value)
	{
		short[] shorts = (short[]) storage;
		
		// Narrowing keeps the low 16 bits, so 40000 is stored as -25536, and Short.MIN_VALUE,
		// -32768, reads back as null.
		if (value == null)
			shorts[ index ] = NULL_VALUE;
 		else
			shorts[ index ] = ((Number) value).shortValue();
	}
	
	@Override
	public Object removeMetric(Object storage, int index)
	{
		short[] shorts = (short[]) storage;
		short[] result;
		
		result = new short[ ((short[]) storage).length - 1 ];
		System.arraycopy(shorts, 0, result, 0, index);
		System.arraycopy(shorts, index+1, result, index, shorts.length - (index+1));
		
		return result;
	}
	
	@Override
	public Object addMetric(Object storage, Object new_metric)
	{
		short[] shorts = (short[]) storage;
		// Copies every old element and writes the new one last, so length 3 becomes 4 with the
		// value at index 3.
		short[] result = new short[ ((short[]) storage).length + 1 ];
		
		System.arraycopy(shorts, 0, result, 0, shorts.length);
		result[ result.length - 1 ] = ((Number) new_metric).shortValue();
		
		return result;
	}
	
	public static final ShortMetricStorage INSTANCE = new ShortMetricStorage();
	
	private final short NULL_VALUE = Short.MIN_VALUE;
	private static final long serialVersionUID = -8322119964355276881L;
}
