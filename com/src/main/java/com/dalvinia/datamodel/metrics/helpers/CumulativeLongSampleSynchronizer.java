package com.dalvinia.datamodel.metrics.helpers;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetListener;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A sample listener that increments the given {@link AtomicLong} by the value
 * of the given metric index of each sample added. This is used as a
 * simple way to "roll-up" cumulative metrics from a number of more
 * specific metric sets to create global metrics.
 */
public class CumulativeLongSampleSynchronizer
	implements MetricSetListener
{
	/**
	 * Constructor
	 * 
	 * @param metricIndex The index of the metric to sum & accumulate
	 * @param value the {@link AtomicLong} to synchronize. Cannot be <code>null</code>
	 */
	public CumulativeLongSampleSynchronizer(int metricIndex,
											AtomicLong value)
	{
		if (value == null) {
			throw new NullPointerException();
		}
		// A negative index is rejected here so the failure appears at construction rather than on
		// the first sample.
		if (metricIndex < 0) {
			throw new IllegalArgumentException();
		}
		_metric_index = metricIndex;
		_value = value;
	}

	@Override
	public void sampleAdded(IMetricSet metrics, ISample sample)
	{
		Object obj = sample.getMetric(_metric_index);
		if (obj instanceof Number) {
			// The metric value is widened with longValue(), so a fractional value such as 2.9 adds
			// 2; values that are null or not a Number are skipped rather than counted as zero.
			_value.addAndGet(((Number)obj).longValue());
		}
	}
	
	/**
	 * The index is fixed at construction, so every sample passed to this listener must use the
	 * same metric layout.
	 */
	private final int						_metric_index;
	private final AtomicLong				_value;
}
