package com.dalvinia.datamodel.metrics.helpers;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetListener;

import java.util.Comparator;

/**
 * A sample listener that processes every sample passed via {@link MetricSetListener#sampleAdded(IMetricSet, ISample)}
 * only if the current sample being processed is greater than the last-previously-supplied
 * sample. A comparator can be provided for defining how a sample is "greater"
 * than a different one.
 */
public abstract class SelectiveSampleProcessor
	implements MetricSetListener
{
	/**
	 * Constructor
	 * 
	 * @param definition the {@link MetricSetDefinition} for this listener.
	 */
	protected SelectiveSampleProcessor(MetricSetDefinition definition)
	{
		// The default ordering is by elapsed time; this constructor throws if the definition lacks
		// that metric.
		this(SampleComparator.getElapsedTimeComparator(definition));
	}
	
	/**
	 * Constructor
	 * 
	 * @param comparator the comparator used to compare samples.
	 * @throws NullPointerException if comparator is <code>null</code>
	 */
	public SelectiveSampleProcessor(Comparator<ISample> comparator)
	{
		if (comparator == null) {
			throw new NullPointerException();
		}
		this._comparator = comparator;
	}

	@Override
	public void sampleAdded(IMetricSet metrics, ISample sample)
	{
		// always process the first sample
		if (this._last_sample == null) {
			// The sample is stored before processSample is called, so a sample counts as processed
			// even if processSample throws.
			this._last_sample = sample;
			this.processSample(sample);
		} else if (_comparator.compare(_last_sample, sample) < 0) {
			this._last_sample = sample;
			this.processSample(sample);
		}
	}

	/**
	 * Processes the passed most-recent sample.
	 * 
	 * @param sample the sample
	 */
	protected abstract void processSample(ISample sample);
	
	private final Comparator<ISample>		_comparator;
	/**
	 * This field is read and written without synchronization, so concurrent sampleAdded calls can
	 * race.
	 */
	private ISample							_last_sample = null;
}
