package com.peltanor.controller.client;

/**
 * The metric values of one sample of a metric set, in their column order, as a JSON body.
 */
public class JsonSerializableSampleWrapper
{
	public Object[] getMetrics()
	{
		return _metrics;
	}

	public void setMetrics(Object[] metrics)
	{
		_metrics = metrics;
	}

	/**
	 * Starts as an empty array rather than null, so a sample without metrics serializes as []. The
	 * setter and getter share the array; it is not copied.
	 */
	private Object[] _metrics = new Object[0];
}
