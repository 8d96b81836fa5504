/*
 * Stores long metrics in a plain long[] with Long.MIN_VALUE standing for null; add and remove
 * return a new array one longer or shorter that replaces the old one.
 */
package com.dalvinia.datamodel.metrics.storage;

import com.dalvinia.datamodel.metrics.MetricStorage;

public class LongMetricStorage
	extends MetricStorage
{
	@Override
	public Object createContainer(int capacity)
	{
		return new long[capacity];
	}
	
	@Override
	public Object getMetric(Object storage, int index)
	{
		long[] longs = (long[]) storage;
		long result = longs[index];
		
		// Long.MIN_VALUE is the sentinel, so it is the only value that cannot be stored as a
		// number.
		if (result == NULL_VALUE)
			return null;
		
		return result;
	}
	
	@Override
	public void setMetric(Object storage, int index, Object value)
	{
		long[] longs = (long[]) storage;
		
		if (value == null)
			longs[ index ] = NULL_VALUE;
 		else
			longs[ index ] = ((Number) value).longValue();
	}
	
	@Override
	public Object removeMetric(Object storage, int index)
	{
		long[] longs = (long[]) storage;
		long[] result;
		
		// The index must lie in [0, length): an index equal to length gives a negative count in
		// the second copy, and arraycopy throws IndexOutOfBoundsException.
		result = new long[ ((long[]) storage).length - 1 ];
		System.arraycopy(longs, 0, result, 0, index);
		System.arraycopy(longs, index+1, result, index, longs.length - (index+1));
		
		return result;
	}
	
	@Override
	public Object addMetric(Object storage, Object new_metric)
	{
		long[] longs = (long[]) storage;
		long[] result = new long[ ((long[]) storage).length + 1 ];
		
		System.arraycopy(longs, 0, result, 0, longs.length);
		result[ result.length - 1 ] = ((Number) new_metric).longValue();
		
		return result;
	}
	
	public static final LongMetricStorage INSTANCE = new LongMetricStorage();
	
	private final long NULL_VALUE = Long.MIN_VALUE;
	private static final long serialVersionUID = -5806163175809894145L;
}
