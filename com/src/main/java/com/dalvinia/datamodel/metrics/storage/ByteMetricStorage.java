/*
 * Stores byte metrics in a plain byte[] and maps null to a reserved sentinel. getMetric and
 * setMetric convert between boxed numbers and raw bytes. addMetric and removeMetric return a new
 * array one element longer or shorter, which the caller must keep in place of the old one.
 */
package com.dalvinia.datamodel.metrics.storage;

import com.dalvinia.datamodel.metrics.MetricStorage;

public class ByteMetricStorage
	extends MetricStorage
{
	@Override
	public Object createContainer(int capacity)
	{
		return new byte[capacity];
	}
	
	@Override
	public Object getMetric(Object storage, int index)
	{
		byte[] bytes = (byte[]) storage;
		byte result = bytes[index];
		
		if (result == NULL_VALUE)
			return null;
		
		return result;
	}
	
	@Override
	public void setMetric(Object storage, int index, Object value)
	{
		byte[] bytes = (byte[]) storage;
		
		// Narrowing keeps the low eight bits, so 300 is stored as 44, and a stored -128 reads back
		// as null.
		if (value == null)
			bytes[ index ] = NULL_VALUE;
 		else
			bytes[ index ] = ((Number) value).byteValue();
	}
	
	@Override
	public Object removeMetric(Object storage, int index)
	{
		byte[] bytes = (byte[]) storage;
		byte[] result;
		
		result = new byte[ ((byte[]) storage).length - 1 ];
		System.arraycopy(bytes, 0, result, 0, index);
		System.arraycopy(bytes, index+1, result, index, bytes.length - (index+1));
		
		return result;
	}
	
	@Override
	public Object addMetric(Object storage, Object new_metric)
	{
		byte[] bytes = (byte[]) storage;
		byte[] result = new byte[ ((byte[]) storage).length + 1 ];
		
		System.arraycopy(bytes, 0, result, 0, bytes.length);
		result[ result.length - 1 ] = ((Number) new_metric).byteValue();
		
		return result;
	}
	
	public static final ByteMetricStorage INSTANCE = new ByteMetricStorage();
	
	private final byte NULL_VALUE = Byte.MIN_VALUE;
	private static final long serialVersionUID = -8322119964355276881L;
}
