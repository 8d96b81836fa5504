package com.dalvinia.datamodel.metrics.collection;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;

/**
 * Tracks the average time busy users have been waiting, as the running sum of each user's elapsed
 * nanoseconds divided by the number of busy users.
 */
final class AverageWaitTimeCalculator implements Cloneable {
	public AverageWaitTimeCalculator(MetricSetDefinition def) {
		this (def, PredefinedMetricDefinition.RESOURCE_AVERAGE_WAIT_TIME, PredefinedMetricDefinition.BUSY_USERS);
	}
	public AverageWaitTimeCalculator(MetricSetDefinition def, MetricDefinition wait_time, MetricDefinition users) {
		_wait_time_column = def.findDefinitionIndex(wait_time);
		_users_column = def.findDefinitionIndex(users);
	}
	public long getCurrentAverageWaitTimeMs() {
		assert (_total_wait_time == 0) || (_busy_users > 0);	//do not peek if nobody is around, as divide by 0
		// Brings the total up to the current instant so that the average includes time waited
		// since the last start or finish event.
		computeWaitTimeAt(System.nanoTime());	//for a current peek, create an "offset now"
		long result = _total_wait_time;
		if (_busy_users > 0) result /= _busy_users; 
		return result / 1000000L;	//convert nanoseconds to milliseconds;
	}
	/**
	 * Called to indicate that a resource was started.  Captures the starting
	 * point for a wait time calculations for the resource and accumulates all
	 * existing wait times.
	 * @param clock	the high resolution timestamp {@link System#nanoTime()}
	 * CALL WITHIN LOCK
	 */
	public void resourceStartedAt(long clock) {
		computeWaitTimeAt(clock);
		++_busy_users;
	}
	/**
	 * Called to indicate that a resource state was finished.
	 * Sums all pending wait time.
	 * @param start_clock	the clock computed on {@link #resourceStartedAt(long)}
	 * @param end_clock		the high resolution timestamp {@link System#nanoTime()}
	 * CALL WITHIN LOCK
	 * @throws IllegalStateException	if more resources are finished than were started
	 */
	public void resourceFinishedAt(long start_clock, long end_clock) {
		if (_busy_users <= 0) throw new IllegalStateException("an unstarted resource has finished");
		computeWaitTimeAt(end_clock);
		// Wait time accrued from the last computation is already counted, so subtracting (end -
		// start) drops this user's whole wait from the sum. Example: a user started at 100 and
		// finished at 400 removes 300 ns.
		_total_wait_time -= end_clock - start_clock;	//remove the starting time to account for "now"
		--_busy_users;
	}
	/** @param now	For waiting resources, use {@link System#nanoTime()}, which is hi-resolution */
	private void computeWaitTimeAt(long now) {
		// Each busy user adds the elapsed interval. Example: with 3 users, 2,000,000 ns since the
		// last computation adds 6,000,000 ns.
		_total_wait_time += (now - _last_wait_time_computation) * _busy_users;
		_last_wait_time_computation = now;
	}
	/**
	 * Outputs information for a single sample.
	 * @param sample a sample with appropriate columns for this metric accumulator
	 */
	public void extract(ISample sample) {
		sample.setOptionalMetric(_users_column, _busy_users);
		// With no busy users only the user count is written and the wait-time column is left
		// unset.
		if (_busy_users == 0) {
			assert (_total_wait_time == 0);
		} else {
			sample.setOptionalMetric (_wait_time_column, getCurrentAverageWaitTimeMs());
		}
	}
	/** Copies all internal state from a single calculator into another to fully clone one calculator into another.  Overrides other sets of state! */
	public void copyStateFrom (AverageWaitTimeCalculator other_calculator) {
		_total_wait_time = other_calculator._total_wait_time;
		_last_wait_time_computation = other_calculator._last_wait_time_computation;
		_busy_users = other_calculator._busy_users;
	}
	/** High resolution {@link System#nanoTime()}*/
	private long _total_wait_time = 0;
	/** Used to calculate wait-time; used with {@link System#nanoTime()} and thus should be a high-resolution clock */
	private long _last_wait_time_computation = 0;
	private int _busy_users = 0;
	private final int _wait_time_column;
	private final int _users_column;
}
