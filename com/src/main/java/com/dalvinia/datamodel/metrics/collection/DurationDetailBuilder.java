/*
 * Collects pairs of start offset and duration, in milliseconds, into two parallel int arrays that
 * double in size when full. buildMetric turns them into a DurationDetailMetric that holds copies
 * trimmed to the count, then resets the count so the same arrays are reused.
 */
package com.dalvinia.datamodel.metrics.collection;

import com.dalvinia.datamodel.metrics.DurationDetailMetric;

public class DurationDetailBuilder {
	public DurationDetailBuilder() {}
	/**
	 * Keeps the source's capacity but copies only its filled entries; it reads the source without
	 * taking the source's lock.
	 */
	public DurationDetailBuilder (DurationDetailBuilder source) {
		_number_details = source._number_details;
		int alloc_size = source._times.length;
		_times = new int[alloc_size];
		System.arraycopy (source._times, 0, _times, 0, _number_details);
		_durations = new int[alloc_size];
		System.arraycopy (source._durations, 0, _durations, 0, _number_details);
	}
	public synchronized void addDuration (long start_offset_ms, long duration_ms) {
		ensureSpace();
		// Long values are narrowed by the cast, so an offset or duration beyond the int range
		// wraps.
		_times[_number_details] = (int) start_offset_ms;
		_durations[_number_details] = (int) duration_ms;
		++_number_details;
	}
	public int getNumberDurations() { return _number_details; }
	/** Generates a metric from the collected details and clears them */
	public synchronized DurationDetailMetric buildMetric() {
		int[] times = new int[_number_details];
		System.arraycopy(_times, 0, times, 0, _number_details);
		int[] durations = new int[_number_details];
		System.arraycopy(_durations, 0, durations, 0, _number_details);
		final var metric = new DurationDetailMetric(times, durations);
		_number_details = 0;
		return metric;
	}
	
	private void ensureSpace() {
		if (_number_details == _times.length) {
			//double capacity when needed
			int[] replace_times = new int[_number_details * 2];
			System.arraycopy(_times, 0, replace_times, 0, _number_details);
			_times = replace_times;
			int[] replace_durations = new int[_number_details * 2];
			System.arraycopy(_durations, 0, replace_durations, 0, _number_details);
			_durations = replace_durations;
		}
	}
	/** number of detail values in _times/_durations; synchronized externally */
	private int _number_details = 0;
	/** synchronized externally */
	private int[] _times = new int[10];
	/** synchronized externally */
	private int[] _durations = new int[10];
}
