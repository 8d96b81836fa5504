package com.dalvinia.agent.server;

import com.dalvinia.agent.MonitorConfiguration;
import com.dalvinia.monitoring.SystemPerformanceMonitor;
import com.dalvinia.util.Duration;

import java.io.IOException;
import java.util.UUID;

/**
 * Performance data collection context for a test. Multiple threads may
 * concurrently call {@link #awaitNextSample(int)} to receive collected
 * performance sample events relayed from {@link ISystemPerformanceMonitor}.
 * The sample definition can also change midway since additional samples may
 * requested by the replaying session controller.
 * 
 *
 */
public class TestCollectionContext {
	/**
	 * @param monitor system performance monitor
	 * @param test_id ID of the test as issued by the server
	 */
	public TestCollectionContext(SystemPerformanceMonitor<?> monitor, UUID test_id, int metric_set_id, String name) {
		_monitor = monitor;
		_test_id = test_id;
		_receiver = new PerformanceEventReceiver(monitor, metric_set_id, name);
	}
	
	/**
	 * Start collecting performance data.
	 * 
	 * 
	 * @param delay server timer delay
	 * @throws IllegalStateException if another test is ongoing
	 */
	public void startTestIn(Duration delay) {
		_receiver.startTestIn(_monitor, delay);
	}

	/**
	 * Terminate performance data collection for this test. Any ongoing
	 * {@link #awaitNextSample(int)} calls will be cancelled.
	 */
	public void stopTest() {
		// Holding the receiver's lock while notifying wakes threads waiting in awaitNextEvent,
		// which then see the inactive flag and return null.
		synchronized (_receiver) {
			_receiver.stopTestDataCollection(_monitor);
			_receiver.notifyAll();
		}
	}

	/**
	 * Block until the next sample or collection error for the given sample
	 * definition ID arrives; null if no test is running.
	 */
	public Object awaitNextSample(int definition_id) throws InterruptedException {
		synchronized (_receiver) {
			// Checking and waiting under one lock means a stop cannot slip in between and leave
			// the caller waiting.
			if (_receiver.isCollectingDataFor(definition_id))
				return _receiver.awaitNextEvent();
		}
		// Sending review data 
		final PerformanceEventReceiver active_receiver_cpy = new PerformanceEventReceiver(_monitor, _receiver);
		active_receiver_cpy.activateForDefinitionId(definition_id);
		// The temporary receiver is registered without a counter reset and always removed
		// afterwards, even if the wait is interrupted.
		_monitor.addDataCollectionListener(active_receiver_cpy);
		try {
			return active_receiver_cpy.awaitNextEvent();
		} finally {
			_monitor.removeDataCollectionListener(active_receiver_cpy);
		}
	}
	
	/**
	 * @return system performance monitor interface
	 */
	public SystemPerformanceMonitor<?> getMonitor() {
		return _monitor;
	}
	
	/**
	 * @return UUID of this test context as provided by the server
	 */
	public UUID getTestId() {
		return _test_id;
	}
	
	/**
	 * Create cache file for the specified context.
	 * 
	 * @param dest_file_name name of the cache file
	 * @param configuration version information
	 * @throws IOException when the file cannot be created
	 */
	public void createCacheFile(String dest_file_name, MonitorConfiguration configuration) 
		throws IOException 
	{
		// Setting a new cache file replaces any earlier one without finishing it.
		_receiver.setCacheFile(new AgentCacheFile(dest_file_name, _test_id, _receiver._controller_metric_set_id, configuration));
	}

	/**
	 * @return true if this context is caching performance data
	 */
	public boolean isCaching() {
		return _receiver.getCacheFile() != null;
	}

	private final UUID _test_id;
	private final SystemPerformanceMonitor<?> _monitor;
	private final PerformanceEventReceiver _receiver;
}
