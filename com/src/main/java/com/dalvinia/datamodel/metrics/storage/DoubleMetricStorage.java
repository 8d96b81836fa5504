/*
 * Stores double metrics in a plain double[], writing NULL_VALUE for null and reading it back as
 * null; addMetric and removeMetric never resize in place but return a new array one longer or
 * shorter.
 */
package com.dalvinia.datamodel.metrics.storage;

import com.dalvinia.datamodel.metrics.MetricStorage;

/**
 *	We use Double.MIN_VALUE as the null representation for Double metrics.
 */
public class DoubleMetricStorage
	extends MetricStorage
{
	@Override
	public Object createContainer(int capacity)
	{
		return new double[capacity];
	}
	
	@Override
	public Object getMetric(Object storage, int index)
	{
		double[] doubles = (double[]) storage;
		double result = doubles[index];
		
		// Double.MIN_VALUE is the smallest positive double, about 4.9e-324, so storing exactly
		// that number reads back as null, while NaN never compares equal here and reads back as
		// NaN.
		if (result == NULL_VALUE)
			return null;
		
		return result;
	}
	
	@Override
	public void setMetric(Object storage, int index, Object value)
	{
		double[] doubles = (double[]) storage;
		
		if (value == null)
			doubles[ index ] = NULL_VALUE;
 		else
			doubles[ index ] = ((Number) value).doubleValue();
	}
	
	@Override
	public Object removeMetric(Object storage, int index)
	{
		double[] doubles = (double[]) storage;
		double[] result;
		
		result = new double[ ((double[]) storage).length - 1 ];
		System.arraycopy(doubles, 0, result, 0, index);
		System.arraycopy(doubles, index+1, result, index, doubles.length - (index+1));
		
		return result;
	}
	
	@Override
	public Object addMetric(Object storage, Object new_metric)
	{
		double[] doubles = (double[]) storage;
		// A null new_metric throws NullPointerException here, unlike setMetric, which maps null to
		// NULL_VALUE.
		double[] result = new double[ ((double[]) storage).length + 1 ];
		
		System.arraycopy(doubles, 0, result, 0, doubles.length);
		result[ result.length - 1 ] = ((Number) new_metric).doubleValue();
		
		return result;
	}
	
	public static final DoubleMetricStorage INSTANCE = new DoubleMetricStorage();
	
	private final double NULL_VALUE = Double.MIN_VALUE;
	private static final long serialVersionUID = -7416587506820691758L;
}
