package com.dalvinia.agent.server;

import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.collection.SampleIdWrapper;
import com.dalvinia.monitoring.CounterDescriptor;
import com.dalvinia.monitoring.DataCollectionListener;
import com.dalvinia.monitoring.ISystemPerformanceMonitor;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.PredefinedCounterDescriptor;
import com.dalvinia.monitoring.SampleDefinitionChangedException;
import com.dalvinia.util.Clock;
import com.dalvinia.util.Duration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * @internal
 * This class receives performance monitoring sample events from the {@link
 * ISystemPerformanceMonitor} and relays them to any threads that are waiting
 * on samples, caching sample IDs to specified files when requested to do so.<p>
 * 
 * The listener removes itself from the {@link ISystemPerformanceMonitor} when
 * the test has been stopped. This is also when the cache file is finalized.<p>
 * 
 * The listener can be re-activated after the test has been stopped for review
 * mode.
 * 
 */
class PerformanceEventReceiver implements DataCollectionListener {

	/**
	 * Construct a dormant performance event receiver.
	 * 
	 * @param monitor system performance monitor
	 * @param metricSetId metric set ID
	 * @param name metric set name
	 */
	PerformanceEventReceiver(ISystemPerformanceMonitor monitor, int metricSetId, String name) {
		// The list is filled with the counters the monitor reports active; its order fixes where
		// each metric sits in a sample, so the elapsed time index is read from the same list.
		final List<CounterDescriptor> list = new ArrayList<CounterDescriptor>(PredefinedCounterDescriptor.COUNTERS.size());
		_definition_id = monitor.loadActiveCounters(list);
		// The index is -1 when the current time counter is not active, and the elapsed time
		// rewrite then does nothing.
		_elapsed_time_index = list.indexOf(PredefinedCounterDescriptor.CURRENT_TIME);
		_controller_metric_set_id = metricSetId;
		_name = name;
		_cache_file = new AtomicReference<AgentCacheFile>();
		_scheduling_clock = monitor.getSchedulingClock();
	}

	/**
	 * Construct a dormant performance event receiver based on another
	 * one.<p>
	 * 
	 * Used in the review mode.
	 * 
	 * @param monitor system performance monitor
	 * @param proto another performance event receiver
	 */
	PerformanceEventReceiver(ISystemPerformanceMonitor monitor, PerformanceEventReceiver proto) {
		// Only the metric set ID, name and test start time are carried over; the copy starts
		// inactive and without a cache file.
		this(monitor, proto._controller_metric_set_id, proto._name);
		// The start timestamp is written under the prototype's lock, so it is read under that lock
		// too.
		synchronized (proto) {
			_test_start_timestamp_cu = proto._test_start_timestamp_cu;
		}
	}

	/**
	 * Start test data collection.
	 * 
	 * 
	 * @param monitor system performance monitor
	 * @param delay delay before the test starts
	 * @throws IllegalStateException if another test is ongoing
	 */
	public void startTestIn(ISystemPerformanceMonitor monitor, Duration delay) {
		// The flag is set before the counters are reset, so a second concurrent start fails at
		// once instead of resetting counters under a running test.
		if ( !_active.compareAndSet(false, true) ) {
			throw new IllegalStateException("Test already in progress");
		}
		long test_start_timestamp_cu;
		// Resetting and reading the scheduled timestamp under the counter lock keeps another
		// sample from being scheduled between the two.
		synchronized (monitor.getCounterLock()) {
			_definition_id = monitor.resetCountersToStartIn(_definition_id, delay);
			test_start_timestamp_cu = monitor.getScheduledSampleCollectionTimestamp();
		}
		synchronized (this) {
			_test_start_timestamp_cu = test_start_timestamp_cu;
		}
		// The listener is registered last, so no event is handled before the start timestamp is
		// set.
		monitor.addDataCollectionListener(this);
	}
	
	/**
	 * Called by the monitor when data collection for the given sample definition
	 * ID completes successfully.
	 */
	@Override
	public void performanceDataCollected(ISystemPerformanceMonitor monitor) {
		// Callbacks can still arrive after a stop; the guard drops them and unregisters this
		// listener again.
		if (guardLateDispatch(monitor))
			return;
			// A late dispatch after test termination is ignored.

		ISample sample;
		long scheduled_sample_collection_timestamp_cu;

		try {
			// Creating the sample and reading its scheduled time under one lock ties each sample
			// to its own collection time.
			synchronized (monitor.getCounterLock()) {
				sample = monitor.createSample(_definition_id);
				scheduled_sample_collection_timestamp_cu = monitor.getScheduledSampleCollectionTimestamp();
			}
			// A null sample is dropped without notifying waiters or writing to the cache.
			if (sample == null)
				return;
		} catch (SampleDefinitionChangedException e) {
				// Sampled counters have changed; report the failure and stop collecting.
			performanceDataCollectionFailed(monitor, e);
			// Stopping here deactivates the receiver and finalizes the cache file, so waiters see
			// null from then on.
			stopTestDataCollection(monitor);
			return;
		}

        final SampleIdWrapper wrapper;
		synchronized (this) {
			// Elapsed time comes from scheduled collection minus test start, so scheduling jitter
			// does not show up; 3000 units apart on a millisecond clock gives 3000.
			if (_elapsed_time_index >= 0) {
				// Overwrite the elapsed time with the one calculated from the scheduled collection time.
				sample.setMetric(_elapsed_time_index, 
					_scheduling_clock.units.toMillis(scheduled_sample_collection_timestamp_cu - _test_start_timestamp_cu));
			}
	        wrapper = new SampleIdWrapper(sample, _controller_metric_set_id);
	        // Waiters detect a new event by reference change, so every event must be a new object.
	        _last_event = wrapper;
			notifyAll();	
		}
		// Cache writing happens outside the lock so slow file I/O does not hold up waiters.
		receivedEvent(wrapper);
	}
	
	/**
	 * Called by the monitor when performance data collection fails and the 
	 * error message must be forwarded to the Trainer or dropped on the floor
	 * if the test is stopped.
	 */
	@Override
	public void performanceDataCollectionFailed(ISystemPerformanceMonitor monitor, PerformanceMonitorException e) {
		if (guardLateDispatch(monitor))
			return;
			// A late dispatch after test termination is ignored.

		final ServerError error;
		synchronized (this) {
			// Errors carry no scheduled time, so elapsed time is taken from the current clock
			// reading.
			error = new ServerError(
				_scheduling_clock.units.toMillis(_scheduling_clock.getTime() - _test_start_timestamp_cu), 
				e, _controller_metric_set_id, _name);
			_last_event = error;
			notifyAll();
		}
		receivedEvent(error);
	}
	
	/**
	 * @param cache_file set performance data caching to the specified {@link AgentCacheFile} (null
	 * to disable caching) for the ongoing monitoring collection associated with
	 * the collected performance data event.
	 */
	public void setCacheFile(AgentCacheFile cache_file) {
		_cache_file.set(cache_file);
	}

	/**
	 * @return the performance data caching {@link AgentCacheFile}, if any.
	 */
	public AgentCacheFile getCacheFile() {
		return _cache_file.get();
	}
	
	/**
	 * Block until the next event arrives to the listener, return null if there
	 * is no test running.
	 * 
	 * @return record to send to the Trainer (either a sample ID or record of
	 * type {@link PlaybackError})
	 * @throws InterruptedException operation aborted
	 */
	synchronized Object awaitNextEvent() throws InterruptedException {
		// Only an event different from the one seen on entry counts, so a stored event is never
		// returned twice to the same call.
		Object last = _last_event;
		do {
			// The active flag is checked again after each wake-up, so a stop releases waiters with
			// null.
			if (!_active.get())
				return null;
			wait();
		} while (last == _last_event);
		return _last_event;
	}

	private void receivedEvent(Object event) {
		final AgentCacheFile cache_file = _cache_file.get();
		if (cache_file == null)
			return;
		try {
			cache_file.recordEvent(event);
		} catch (IOException e) {
			handleCacheFileFailure(e);
			// Caching is turned off after a write failure; compareAndSet keeps a cache file set
			// meanwhile by another thread.
			_cache_file.compareAndSet(cache_file, null);
		}
	}

	/**
	 * @return true if this listener is actively accepting events for the given
	 * sample definition ID  
	 */
	public boolean isCollectingDataFor(int definition_id) {
		// A stopped receiver reports false even if the ID matches.
		return _definition_id == definition_id && _active.get();
	}

	/**
	 * The receiver is marked active without resetting counters or setting a start time.
	 */
	void activateForDefinitionId(int definition_id) {
		_active.set(true);
		_definition_id = definition_id;
	}

	/**
	 * De-activate this {@link PerformanceEventReceiver} and finalize the cache
	 * file, if present.
	 * 
	 * @param monitor system performance monitor
	 * @return true if test was active, false if it was already stopped
	 */
	boolean stopTestDataCollection(ISystemPerformanceMonitor monitor) {
		// Only the call that flips the flag finalizes the cache, so finish runs at most once.
		final boolean was_active = _active.compareAndSet(true, false);
		// The listener is removed even if it was already inactive.
		monitor.removeDataCollectionListener(this);
		if (was_active) {
			final AgentCacheFile cache_file = _cache_file.get();
			if (cache_file != null) {
				try {
					cache_file.finish();
				} catch (IOException e) {
					handleCacheFileFailure(e);
				}
				// The cache file is cleared even when finishing it failed.
				_cache_file.compareAndSet(cache_file, null);
			}
		}
		return was_active;
	}

	private void handleCacheFileFailure(IOException e) {
		Debug.log.out(TextFactory.getText("console.ServerAgent.logging_failed"), e);
	}
	/**
	 * @param monitor system performance monitor
	 * @return true if the collection is stopped
	 */
	private boolean guardLateDispatch(ISystemPerformanceMonitor monitor) {
		final boolean is_stopped = !_active.get();
		if (is_stopped) {
			monitor.removeDataCollectionListener(this);
		}
		return is_stopped;
	}
	
	/**
	 * No synchronization is needed on this {@link AtomicBoolean}, it is only there to
	 * avoid synchronization for reading this {@link Boolean} more often than writing it.
	 */
	private final AtomicBoolean _active = new AtomicBoolean(false);
	
	/** metric set name */
	private final String _name;	
	/** time stamp when testing started, in scheduling clock units */
	private long _test_start_timestamp_cu;
	/** reference to the monitor system's scheduling clock */
	private final Clock _scheduling_clock;
	/** index of the elapsed time counter in collected samples, -1 if not enabled */
	private final int _elapsed_time_index;
	final int _controller_metric_set_id;
	//> Multithreaded access
	/** ID of the performance sample in use */
	private volatile int _definition_id;
	/** last sample, error or null */
	private Object _last_event = null;
	/** performance data cache file, if caching is enabled */
	private final AtomicReference<AgentCacheFile> _cache_file;
}
