package com.dalvinia.datamodel.metrics.helpers;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A sample listener that updates the given {@link AtomicInteger} with
 * the value of the specified metric from the last <i>recorded</i>
 * sample of the {@link IMetricSet} being listened on. This
 * listener only updates the value when a new, most-recent sample
 * is added to the target {@link IMetricSet}; previously added
 * samples that are not the most recently sample are not processed
 * at all. This allows the value of the metric to be synchronized with
 * the most recently recorded sample input. The metric value is only
 * processed if it is a {@link Number} instance; non-{@link Number}
 * metrics are not processed or recorded.
 */
public class LastSampleIntegerSynchronizer
	extends SelectiveSampleProcessor
{
	/**
	 * Constructor
	 * 
	 * @param definition the {@link MetricSetDefinition} for the targeted {@link IMetricSet}
	 * @param metricDefinition the {@link MetricDefinition} used to read the metric value from the sample.
	 * @param value the {@link AtomicInteger} to "synchronize" with the value of the target metric
	 * @throws IllegalArgumentException if metricDefinition cannot be found in the definition
	 */
	public LastSampleIntegerSynchronizer(MetricSetDefinition definition,
									   	 MetricDefinition metricDefinition,
									   	 AtomicInteger value)
	{
		// The superclass orders samples by elapsed time, so this constructor also throws if the
		// definition has no elapsed time metric.
		super(definition);
		// The index is resolved once here, and every later sample is read at this position.
		this._metric_index = definition.findDefinitionIndex(metricDefinition);
		if (this._metric_index < 0) {
			throw new IllegalArgumentException("No definition specified for \"" + metricDefinition + '"');
		}
		// A null value is not rejected here; it fails only when the first numeric sample is
		// processed.
		this._value = value;
	}

	@Override
	protected void processSample(ISample sample)
	{
		Object obj = sample.getMetric(this._metric_index);
		if (obj instanceof Number) {
			// intValue() narrows the value, so a Long above Integer.MAX_VALUE wraps around and 7.8
			// is stored as 7.
			this._value.set(((Number)obj).intValue());
		}
	}
	
	private final int						_metric_index;
	private final AtomicInteger				_value;
}
