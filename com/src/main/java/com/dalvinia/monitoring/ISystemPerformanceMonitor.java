package com.dalvinia.monitoring;

import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.util.Clock;
import com.dalvinia.util.Duration;

import java.util.List;

public interface ISystemPerformanceMonitor {

	/**
	 * Read once, when the interface is initialized, from SystemProperties.
	 */
	static final Duration SUGGESTED_POST_READ_REFRESH_LATENCY =
	    SystemProperties.getInstance().getDefaultPerformanceCounterReadRefreshLatency();
	
        /**
         * Used by callers if they intend to write a sequence of updates to the
         * monitor.
         * 
         * @return The lock used to lock sample reads and counter updates.
         */
	Object getCounterLock();

	/**
	 * Set the priority of the monitor's background thread.
	 *
	 * @param newPriority
	 */
	void setBackgroundThreadPriority(int newPriority);

	void addDataCollectionListener(DataCollectionListener dataCollectionListener);

	/**
	 * Atomically add a <code>DataCollectionListener</code> if the monitor is
	 * busy taking data measurements.
	 * @throws IllegalStateException if the monitor is not busy performing data collection
	 */
	void addListenerIfRunning(DataCollectionListener dataCollectionListener) throws IllegalStateException;

	void removeDataCollectionListener(DataCollectionListener dataCollectionListener);

	/**
	 * Asks for a counter refresh after the given latency; see SUGGESTED_POST_READ_REFRESH_LATENCY
	 * for a default value.
	 */
	void requestCounterUpdateIn(Duration latency);

	/**
	 * <p>
	 * Set the period of the <code>tick()</code> calls.
	 * </p>
	 */
	void setSampleCollectionInterval(Duration interval);

	/**
	 * <p>
	 * Get the period of the <code>tick()</code> calls.
	 * </p>
	 */
	Duration getSampleCollectionInterval();

	Clock getSchedulingClock();
	
	long getScheduledSampleCollectionTimestamp();

	/**
	 * Schedules the counter reset to take effect at the given tick with the given interval.
	 */
	int resetCountersToStartIn(int tick_number, Duration interval);

	/**
	 * Retrieve a <code>DataCounter</code> if and only if it is already defined to be active.
	 * @param cdesc CounterDescriptor
	 * @return DataCounter
	 */
	DataCounter findCounter(CounterDescriptor cdesc);

	/**
	 * Retrieve a counter and activate it.
	 * @param cdesc CounterDescriptor
	 * @return DataCounter
	 */
	DataCounter getCounter(CounterDescriptor cdesc) throws PerformanceMonitorException;

	/**
	 * <p>
	 * Remove counter from previous evaluation set.
	 * </p>
	 * @param descriptor CounterDescriptor
	 * @return was activated
	 * @throws PerformanceMonitorException
	 */
	boolean removeCounter(CounterDescriptor descriptor) throws PerformanceMonitorException;

	/**
	 * Returns an int count; which descriptors it counts is not stated here.
	 */
	int loadActiveCounters(List<CounterDescriptor> counter_descriptors);

	/**
	 * clean selects whether counters that are currently active but not in the list are discarded.
	 */
	int setActiveCounters(List<? extends CounterDescriptor> counter_descriptors, boolean clean) throws PerformanceMonitorException;

        /**
         * Get the most recent data reported by a specified counter.
         * 
         * @param cdesc CounterDescriptor
         * @return Number
         */
	Number getLastValueFromCounter(CounterDescriptor cdesc);

        /**
         * Validates that the provided sample definition matches the ones used by
         * the monitor.
         * 
         * @param definition_id The sample definition to validate.
         * @throws SampleDefinitionChangedException
         */
        void checkSampleDefinition(int definition_id) throws SampleDefinitionChangedException;

	/**
	 * Copy the most recent sample data to the specified <code>ISample</code>.
	 * @param sample The structure to copy data to
	 * @param definition_id The definition of the sample expected by caller. Used for error checking
	 * @throws SampleDefinitionChangedException
	 */
	boolean populateSample(ISample sample, int definition_id) throws SampleDefinitionChangedException;

	/**
	 * Get the most recent sample data.
	 * @param definition_id The definition of the sample expected by caller. Used for error checking
	 * @throws SampleDefinitionChangedException
	 */
	ISample createSample(int definition_id) throws SampleDefinitionChangedException;

        /**
         * Performs a data update on the monitor.
         */
        void performUpdate();
}
