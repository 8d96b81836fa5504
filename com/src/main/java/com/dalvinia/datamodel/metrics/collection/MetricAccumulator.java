package com.dalvinia.datamodel.metrics.collection;

/** 
 * Interface for classes that accumulate samples for reporting.
 * 
 * <p>Thread safety: the service thread will call the extract method for each
 * accumulator.  Any other method can be called by any other thread.</p>
 */
public interface MetricAccumulator {
	/** Used to compute test duration */
	void setTestStartTime (long start_time);
	/**
	 * Outputs information for a single sample.
	 * @param sample_time the time of the sample
	 */
	SampleIdWrapper extractSample (long sample_time);
	/**
	 * @return the child (may be null when samples are not being used);
	 * Performance threads call this to verify whether to add the samples to a sub-set or not.
	 */
	MetricAccumulator getChild();
	/** Sets the child to make this a daisy chain of thread-safe one-way additions to the live child */
	void setChild (MetricAccumulator child);
}
