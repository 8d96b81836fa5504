package com.dalvinia.datamodel.metrics.collection;

/** 
 * Base class for classes that accumulate a composite of samples for reporting
 * 
 * <p>Thread safety: the extract method will be called from a service thread, others
 * can be called from other threads as-needed.
 */
public abstract class CompositeAccumulator {
	/**
	 * Outputs information for all active samples.
	 * @return set of all active samples
	 */
	public abstract EngineSampleList extractSamples(long time);
}
