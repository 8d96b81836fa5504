/*
 * Event that, when the storage thread runs it while holding the modification lock, copies an
 * engine sample list into a metric set map.
 */
package com.dalvinia.datamodel.metrics.operation;

import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.collection.EngineSampleList;

public class EngineListMergeEvent extends LockedMetricEvent
{
	/**
	 * @param priority
	 * @param samples must not be null
	 * @param targetSet must not be null
	 */
	public EngineListMergeEvent(final SaveSchedulingPriority priority, final EngineSampleList samples, final MetricSetMap targetSet)
	{
		super(priority);
		// The non-short-circuit or checks both arguments, and either one being null rejects the
		// event when it is built.
		if (samples == null | targetSet == null)
			throw new IllegalArgumentException();
			
		this._samples = samples;
		this._target = targetSet;
	}

	@Override
	protected void runLocked()
	{
		super.runLocked();
		_samples.addSamplesToMetricSets(_target);
	}

	protected final EngineSampleList _samples;
	protected final MetricSetMap _target;
}
