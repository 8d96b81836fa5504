package com.dalvinia.datamodel.metrics.collection;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

import java.util.concurrent.TimeUnit;

/** 
 * Base class for aggregate samples of long values.
 * 
 * <p>Thread safety: not thread safe; {@link #reset()} {@link #record(long)} methods are called within a lock,
 *                   and {@link #extractAndReset(ISample)} must be treated as serial access.</p>
 */
public abstract class LongSampleCalculator {
	public abstract void record (long new_sample);
	public abstract void reset();
	
	/** Records a start & end time as a duration in milliseconds.
	 * @param start from {@link System#nanoTime()}
	 * @param end from {@link System#nanoTime()}
	 */ 
	public final void recordDurationMs (long start, long end) {
		// Nanoseconds are truncated to whole milliseconds. Example: 1,999,999 ns records 1 ms.
		record (TimeUnit.NANOSECONDS.toMillis (end - start));
	}
	
	/**
	 * Outputs information for a single sample and resets.
	 * @param sample a sample with appropriate columns for this metric accumulator
	 */
	public abstract void extractAndReset (ISample sample);
	/**
	 * Creates the most efficient min/ave/max calculator: {@link MinAveMaxCalculator} or {@link StandardDeviationCalculator}.
	 * If the 5th metric is to be computed, then so will a standard deviation (IOW, all 3 others must be defined!)
	 * @param set_def source set for columns and value.
	 * @param def_min metric that provides the minimum value; null to disable
	 * @param def_ave metric that provides the average value; null to disable
	 * @param def_max metric that provides the maximum value; null to disable
	 * @param def_streaming_std metric that provides the standard deviation; used only if present in the set
	 * @return	either {@link MinAveMaxCalculator} or {@link StandardDeviationCalculator}
	 */
	public static MinAveMaxCalculator createCalculator (MetricSetDefinition set_def, MetricDefinition def_min,
			MetricDefinition def_ave, MetricDefinition def_max, MetricDefinition def_streaming_std) {
		// The standard-deviation calculator is chosen only when its column exists in the set;
		// otherwise the cheaper min/ave/max calculator is used.
		if (set_def.findDefinitionIndex(def_streaming_std) >= 0) {
			return new StandardDeviationCalculator (set_def, null, def_min, def_ave, def_max, null, def_streaming_std);
		} else return new MinAveMaxCalculator (set_def, null, def_min, def_ave, def_max, null);
	}
}
