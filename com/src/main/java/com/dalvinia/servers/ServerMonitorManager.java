package com.dalvinia.servers;

import com.aldelix.trainer.controller.LoadtestController;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.datamodel.metrics.operation.ConfigurableLiveService;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.PredefinedCounterDescriptor;
import com.dalvinia.monitoring.http.HttpMonitor;
import com.dalvinia.monitoring.http.HttpMonitorPool;
import com.dalvinia.monitoring.windows.WindowsMonitor;
import com.dalvinia.monitoring.windows.WindowsMonitorPool;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.util.ConcurrentMethodDispatcher;
import com.dalvinia.util.MethodDispatcher;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Keeps track of the active server monitors, the live metric service they
 * report their samples to, and the seals that prevent the list of servers
 * from being changed while a test depends on it.
 */
public final class ServerMonitorManager
{
	ServerMonitorManager(ServerMonitorConfigurationManager config)
	{
		if (config == null) throw new NullPointerException();
		_config_manager = config;
	}


	/**
	 * Called when a test preparation is beginning; sets the Test Manager as active
	 * and switches the active monitors to the currently active live metric service.
	 * 
	 * @param controller the controller to associate the Test Manager with,
	 * thereby designating the holder of a seal on the data model that will be
	 * released when {@link ServerTestManager#finish(long, TimeUnit)} is called
	 * 
	 * @return the Test Manager for the server monitoring associated with the provided
	 * Test Controller instance
	 * 
	 * @throws IllegalStateException if a test controller is already active
	 */
	ServerTestManager startPreparation(LoadtestController controller)
	{
		ServerTestManager manager = new ServerTestManager(controller, this);
		// Only one test manager can be active at a time; the manager is built first so the swap is
		// atomic, and a second concurrent preparation fails here without touching the service.
		if (!_test_manager.compareAndSet(null, manager)) throw new IllegalStateException();
		// Switching to the active instance re-initializes every current monitor with a fresh set
		// id from that service, so samples from this point go to the test's data.
		setService(LiveMetricService.getActiveInstance());

		return manager;
	}


	void startLoadtestDataCollection()
	{
		// The model lock is always taken before the monitor list lock, in every method here, so
		// holding both in this order avoids deadlock with setService and enable.
		synchronized(getModelModificationLock())
		{
			synchronized(_monitors)
			{
				for(ServerMonitor m : _monitors)
				{
					// startTest runs before resumeSampleCollection so the elapsed time clock is
					// reset before the first sample can arrive.
					m.startTest();
					m.resumeSampleCollection();
				}
			}
		}

		if (_debug_state) Debug.log.out("ServerMonitorManager - loadtest data collection started");
	}


	void endLoadtestDataCollection()
	{
		synchronized(getModelModificationLock())
		{
			synchronized(_monitors)
			{
				for(ServerMonitor m : _monitors)
				{
					m.stopTest();
				}
			}
		}
	}


	void testCompleted(ServerTestManager manager)
	{
		// Fails unless the given manager is the one currently active, so a stale or foreign
		// manager cannot end another test's collection.
		if (!_test_manager.compareAndSet(manager, null)) throw new IllegalStateException();
		// Returning to the configurable service re-initializes all monitors with new set ids,
		// moving live collection back out of the test's data.
		setService(ConfigurableLiveService.activateInstance());
		_config_manager.loadtestDataCollectionCompleted(manager._test_controller);
	}


	/**
	 * Returns the configurations of monitors not yet ready to start a test; an empty queue means
	 * all are ready.
	 */
	Queue<ServerMonitorConfiguration> getMonitorsNotCurrentlyReady()
	{
		Queue<ServerMonitorConfiguration> result = new LinkedList<ServerMonitorConfiguration>();
		synchronized(getModelModificationLock())
		{
			synchronized(_monitors)
			{
				for(ServerMonitor monitor : _monitors)
					if (!monitor.isReadyToStartTest()) result.add(monitor._configuration);
			}
		}

		return result;
	}


	/**
	 * Switches the active live metric service, initializes all monitors to use new set ids
	 * taken from the new service, and notifies listeners of the service change event
	 * 
	 * @param service the live metric service that the active monitors should report to
	 */
	private void setService(LiveMetricService service)
	{
		synchronized(getModelModificationLock())
		{
			// Assigning the same service again is a no-op, so no set ids are reissued and no
			// listener event is fired.
			if (service == _metric_service) return;

			// log message is given ONLY when a service was already assigned, not on the first assignment
			if (_debug_state && _metric_service != null)
				Debug.log.out("ServerMonitorManager - changing service from " + _metric_service.getClass().getSimpleName() + " to " +
						service.getClass().getSimpleName());

			// the set ids of the monitors are changed together with the switch of the service itself
			synchronized(_monitors)
			{
				// A null service is only allowed with no active monitors, since each monitor needs
				// a service to collect into.
				if (service == null && !_monitors.isEmpty()) throw new IllegalArgumentException("Cannot clear live sample set with active monitors");
				// Recycled ids belong to the old service's definition; they are dropped so enable
				// never reuses an id from a different service.
				_recycled_set_ids.clear();
				for(ServerMonitor m : _monitors)
					m.initializeTestCollection(service.getTest().getDefinition().getNextSetID(), service, _test_manager.get());
			}

			// Assigned only after every monitor has been re-initialized, so an exception above
			// leaves the previous service in place.
			_metric_service = service;
		}

		// Listeners are notified outside the model lock, so a listener calling back into this
		// manager does not run while the lock is held.
		_event_listener.activeServiceChanged(this);
	}


	/**
	 * Retrieves the service in use by the ServerMonitorManager currently, switching to the
	 * active live metric service if none has been assigned yet
	 * 
	 * @return the service handling the live samples and metrics being monitored in real time
	 */
	public LiveMetricService getActiveService()
	{
		synchronized(getModelModificationLock())
		{
			// The first caller assigns a service lazily; setService is reentrant under the same
			// model lock, so this does not block.
			if (_metric_service == null) setService(LiveMetricService.getActiveInstance());
			return _metric_service;
		}
	}


	/**
	 * Enables a ServerMonitor class, thereby calling its internal {@link ServerMonitor#initializeTestCollection(int, LiveMetricService, ServerTestManager)}
	 * to initialize collection into the active metric set.
	 * 
	 * @param m the monitor to enable
	 * 
	 * @return <code>true</code> if the monitor was added to the active monitors
	 * 
	 * @throws Exception if the server list is sealed or the monitor could not be initialized;
	 * the monitor is disabled in that case
	 */
	boolean enable(ServerMonitor m) throws Exception
	{
		Exception toThrow = null;
		boolean enabled = false;
		try
		{
			// Holding the seal list lock across the check and the add keeps a seal from being
			// placed between verifyUnsealed and the insertion.
			synchronized(_seal_locks)
			{
				verifyUnsealed();
				synchronized(getModelModificationLock())
				{
					LiveMetricService service = getActiveService();

					enabled = _monitors.add(m);
					if (enabled)
					{
						// A set id freed by disable is reused before asking the definition for a
						// new one, keeping ids compact across enable and disable cycles.
						Integer recycled_id = _recycled_set_ids.poll();
						int set_id;
						if (recycled_id != null) set_id = recycled_id;
						else
						{
							set_id = service.getTest().getDefinition().getNextSetID();
						}
						m.initializeTestCollection(set_id, service, _test_manager.get());
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any failure, including one after the monitor was added, reports the monitor as not
			// enabled so it is disabled below.
			if (enabled) _monitors.remove(m);
			enabled = false;
			toThrow = e;
		}

		// Runs outside all locks; a monitor that was refused or failed is always disabled before
		// the exception is rethrown.
		if (!enabled) m.disable();
		if (toThrow != null) throw toThrow;

		return enabled;
	}


	void saveLastSamples(Long elapsed_milliseconds)
	{
		synchronized(getModelModificationLock())
		{
			synchronized(_monitors)
			{
				for(ServerMonitor m : _monitors)
					m.saveLastSample(elapsed_milliseconds);
			}

		}
	}


	/**
	 * Disables a ServerMonitor class, thereby calling its internal {@link ServerMonitor#disable()}
	 * to stop collection into the active metric set; the set id that was used by the monitor is
	 * made available for reuse from {@link #enable(ServerMonitor)}
	 * 
	 * @param m the monitor to disable
	 * 
	 * @return <code>true</code> if the monitor was active
	 */
	boolean disable(ServerMonitor m)
	{
		boolean disabled;
		// As in enable, the seal check and the list change happen under the seal lock so no seal
		// can slip in between.
		synchronized(_seal_locks)
		{
			verifyUnsealed();
			disabled = _monitors.remove(m);
		}

		if (disabled)
		{
			// Runs outside the seal lock; -1 means the monitor held no set id, so nothing is
			// recycled.
			int set_id = m.disable();
			if (set_id != -1) _recycled_set_ids.offer(set_id);
		}

		return disabled;
	}


	ThreadGroup getThreadGroup() { return _config_manager.getThreadGroup(); }
	public Object getModelModificationLock() { return MetricStorageService.getModificationLock(); }


	MonitorPool getMonitorPool() { return _monitor_pool; }



	/**
	 * Returns a snapshot of the configurations of all active monitors.
	 */
	public Collection<ServerMonitorConfiguration> getActiveConfigurations()
	{
		Collection<ServerMonitorConfiguration> items;

		// The copy is made under the list lock so the result is a consistent snapshot the caller
		// may iterate freely.
		synchronized(_monitors)
		{
			items = new ArrayList<ServerMonitorConfiguration>(_monitors.size());

			for(ServerMonitor monitor : _monitors)
				items.add(monitor._configuration);
		}

		return items;
	}





	/**
	 * Attempt to locate an active ServerMonitor which corresponds to the provided configuration, and return its index within the list of active instances
	 * 
	 * @param config the configuration of the server monitor to search for
	 * 
	 * @return the index of the matching monitor, or -1 if there is none
	 */
	public int lookupActiveHostIndexFor(ServerMonitorConfiguration config)
	{
		synchronized(_monitors)
		{
			for(ListIterator<ServerMonitor> ihost = _monitors.listIterator(); ihost.hasNext();)
				if (ihost.next()._configuration.equals(config)) return ihost.previousIndex();
		}

		return -1;
	}


	/**
	 * Retrieves a flag representing whether the list of servers is prevented from being modified because
	 * at least one seal has been put in place
	 */
	public boolean isSealed()
	{
		return !_seal_locks.isEmpty();
	}


	void verifyUnsealed()
	{
		if (isSealed()) throw new IllegalStateException("Server list is sealed");
	}


	public int serversRequiringLicense()
	{
		int out = 0;

		synchronized(_monitors)
		{
			for(ServerMonitor monitor : _monitors)
				if (monitor.getServerMonitorType().requiresLicense()) ++out;
		}

		return out;
	}


	/**
	 * Prevents modification to the list of servers until the provided lock is removed; for use within
	 * programs where having a stable set of servers is important to ensure each server is handled properly.
	 * 
	 * @param lock a reference to be kept until {@link #releaseSeal(Object)} is called to remove the restrictions
	 * on changes to the list of servers; this must not be null
	 * 
	 * @return <code>true</code> if the lock was added
	 */
	public boolean requestSeal(Object lock)
	{
		if (lock == null) throw new NullPointerException();

		// The seal list allows duplicates, so the same lock object added twice needs two releases
		// to be removed.
		boolean inserted = _seal_locks.add(lock);
		if (inserted && _debug_state)
			Debug.log.out("ServerMonitorManager - sealed by " + lock + " (" + _seal_locks.size() + " seals in place)");

		return inserted;
	}


	/**
	 * Removes a seal previously placed by {@link #requestSeal(Object)}.
	 * 
	 * @param lock the reference to remove from the list of seals
	 * 
	 * @return <code>true</code> if the lock reference was previously present, and therefore removed; <code>false</code>
	 * if it was never present 
	 */
	public boolean releaseSeal(Object lock)
	{
		boolean removed = _seal_locks.remove(lock);
		if (removed && _debug_state)
			Debug.log.out("ServerMonitorManager - released seal " + lock + " (" + _seal_locks.size() + " seals remaining)");

		return removed;
	}


	public void addListener(ServerMonitorListener listener) { _definition_changed_target.addTarget(listener); }
	public void removeListener(ServerMonitorListener listener) { _definition_changed_target.removeTarget(listener); }


	void validateTestManager(ServerTestManager manager)
	{
		// Compares by identity; a manager that is no longer active, or was never active, is
		// rejected.
		if (_test_manager.get() != manager) throw new IllegalStateException();
	}


	ServerTestManager getTestManager() { return _test_manager.get(); }




	/**
	 * Shares one Windows pool and one HTTP pool among all monitors; a pool is created on first
	 * request and closed once its last monitor is removed.
	 */
	public class MonitorPool
	{
		MonitorPool() { }


		public synchronized WindowsMonitor getWindowsMonitor(InetAddress host) throws PerformanceMonitorException
		{
			if (_win_pool == null)
			{
				_win_pool = new WindowsMonitorPool(getThreadGroup());
				_win_pool.setSampleInterval(SystemProperties.getInstance().getTestStatsSamplePeriod());
			}

			WindowsMonitor m = null;
			try
			{
				m = _win_pool.getRemoteMonitor(host);
				m.setActiveCounters(PredefinedCounterDescriptor.LICENSE_INDEPENDENT_COUNTERS, false);
				return m;
			}
			// if monitor creation throws an exception, prevent it from leaking if some of the counters
			// held on it were able to be added
			catch(PerformanceMonitorException ex)
			{
				// A monitor that was obtained but failed to configure is released through
				// closeMonitor, which also closes the pool if it is now empty.
				if (m != null) closeMonitor(m);
				else if (_win_pool != null && !_win_pool.hasMonitors()) closeWindowsMonitorPool();
				throw ex;
			}
		}

		private synchronized void closeWindowsMonitorPool()
		{
			try
			{
				_win_pool.close();
			}
			catch(PerformanceMonitorException ex)
			{
				Debug.log.out("ServerMonitorManager$MonitorPool.closeWindowsMonitorPool - unable to close query", ex);
			}
			finally
			{
				// Cleared even when close fails, so the next request always builds a new pool
				// rather than reusing a broken one.
				_win_pool = null;
			}
		}


		public synchronized void closeMonitor(WindowsMonitor m)
		{
			try
			{
				_win_pool.removeMonitor(m);
			}
			catch(PerformanceMonitorException ex)
			{
				Debug.log.out("ServerMonitorManager$MonitorPool.closeMonitor(WM): unable to close monitor", ex);
			}
			// Closing the pool here means a later getWindowsMonitor will rebuild it with the
			// current sample period.
			if (!_win_pool.hasMonitors()) closeWindowsMonitorPool();
		}


		public synchronized HttpMonitor getHttpMonitor(HttpUrl host) throws PerformanceMonitorException
		{
			if (_http_pool == null)
			{
				_http_pool = new HttpMonitorPool(getThreadGroup());
				_http_pool.setSampleInterval(SystemProperties.getInstance().getTestStatsSamplePeriod());
			}

			HttpMonitor m = null;
			try
			{
				m = _http_pool.getRemoteMonitor(host);
				m.setActiveCounters(PredefinedCounterDescriptor.LICENSE_INDEPENDENT_COUNTERS, false);
				return m;
			}
			// if monitor creation throws an exception, prevent it from leaking if some of the counters
			// held on it were able to be added
			catch(PerformanceMonitorException ex)
			{
				if (m != null) closeMonitor(m);
				else if (_http_pool != null && !_http_pool.hasMonitors()) closeHttpMonitorPool();
				throw ex;
			}
		}


		private synchronized void closeHttpMonitorPool()
		{
			try
			{
				_http_pool.close();
			}
			catch(PerformanceMonitorException ex)
			{
				Debug.log.out("ServerMonitorManager$MonitorPool.closeHttpMonitorPool - unable to close query", ex);
			}
			finally
			{
				_http_pool = null;
			}
		}


		public synchronized void closeMonitor(HttpMonitor m)
		{
			try
			{
				_http_pool.removeMonitor(m);
			}
			catch(PerformanceMonitorException ex)
			{
				Debug.log.out("ServerMonitorManager$MonitorPool.closeMonitor(HM): unable to close monitor", ex);
			}
			// Closing the pool here means a later getHttpMonitor will rebuild it with the current
			// sample period.
			if (!_http_pool.hasMonitors()) closeHttpMonitorPool();
		}


		private WindowsMonitorPool _win_pool = null;
		private HttpMonitorPool _http_pool = null;
	}


	/**
	 * Concurrent because disable offers ids outside the model lock, while enable polls them inside
	 * it.
	 */
	private final Queue<Integer> _recycled_set_ids = new ConcurrentLinkedQueue<Integer>();
	private final List<ServerMonitor> _monitors = Collections.synchronizedList(new ArrayList<ServerMonitor>());
	private final Collection<Object> _seal_locks = Collections.synchronizedList(new LinkedList<Object>());


	private LiveMetricService _metric_service = null;
	final ServerMonitorConfigurationManager _config_manager;
	private final MonitorPool _monitor_pool = new MonitorPool();

	private final MethodDispatcher _definition_changed_target = new ConcurrentMethodDispatcher(ServerMonitorListener.class);
	final ServerMonitorListener _event_listener = (ServerMonitorListener) MethodDispatcher.getImplementation(_definition_changed_target);
	private final AtomicReference<ServerTestManager> _test_manager = new AtomicReference<ServerTestManager>(null);


	public static boolean _debug_state = DebugProperties.getDebugState("ServerMonitorManager.state");
}
