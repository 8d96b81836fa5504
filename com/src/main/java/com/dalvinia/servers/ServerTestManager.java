package com.dalvinia.servers;

import com.aldelix.trainer.controller.LoadtestController;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;
import com.dalvinia.util.Clock;
import com.dalvinia.util.Duration;
import com.dalvinia.util.threads.Finishable;
import com.dalvinia.util.threads.PeriodicTask;
import com.dalvinia.util.threads.PeriodicTaskRunner;
import com.dalvinia.util.threads.SimpleThreadFactory;
import com.dalvinia.util.threads.ThreadGroupController;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Data management layer between server monitoring and the {@link LoadtestController}, coordinating
 * the start and stop of server data collection during a test
 */
public final class ServerTestManager implements Finishable
{
	ServerTestManager(LoadtestController controller, ServerMonitorManager playback_manager)
	{
		// Non-short-circuit OR evaluates both null checks; either being null throws.
		if (playback_manager == null | controller == null) throw new NullPointerException();

		_playback_manager = playback_manager;
		_test_controller = controller;
		_pause_controller = new MonitorPauseController(playback_manager);
		_thread_controller = new ThreadGroupController(playback_manager.getThreadGroup(), "Server Test Data Collectors");

		SimpleThreadFactory stf = new SimpleThreadFactory();
		stf.setPriority(Thread.NORM_PRIORITY);
		stf.setThreadGroup(_thread_controller._threads);
		// Collector threads are not daemons, so they keep the JVM alive until finish stops them.
		stf.setDaemon(Boolean.FALSE);
		_thread_factory = stf;
	}


	
	/**
	 * Waits until all monitors are ready to start the test and then seals the server list
	 * on behalf of the test controller.
	 * 
	 * @param timeout the maximum amount of time to wait for monitors to become ready
	 * 
	 * @throws InterruptedException 
	 * @throws IllegalStateException if this is not the active test manager
	 */
	public void finishPreparation(Duration timeout) throws InterruptedException
	{
		_playback_manager.validateTestManager(this);
		// The seal is placed only after all monitors are ready, since a sealed list blocks
		// enabling or disabling monitors.
		_pause_controller.blockUntilMonitorsReady(timeout);
		_playback_manager.requestSeal(_test_controller);
	}


	public void start()
	{
		_playback_manager.validateTestManager(this);
		_playback_manager.startLoadtestDataCollection();

		synchronized(this)
		{
			_pause_controller.releaseBlockedMonitors();
			// Once the test starts the pause controller is no longer needed; getPauseController
			// returns null from then on.
			_pause_controller = null;
	
			
			if (_spm_collection_runner != null)
			{
				// The first save is delayed until the test start time, so elapsed times are
				// measured from the test's start.
				_spm_collection_runner.getTask().rescheduleIn(
						LiveMetricService.getActiveInstance().getTest().getStartTime() - System.currentTimeMillis(),
						TimeUnit.MILLISECONDS, false);
				_spm_collection_runner.start();
			}
		}
	}
	

	/**
	 * Signals that tasks running in this thread group should be stopped
	 * and returns a value denoting whether the threads in the group can be considered truly complete
	 * 
	 * @param timeout the maximum amount of time to wait for the tasks to terminate
	 * 
	 * @return <code>true</code> if all threads have completed successfully, <code>false</code> otherwise
	 * 
	 * @throws InterruptedException
	 */
	@Override
	public boolean finish(long timeout, TimeUnit timeout_units) throws InterruptedException
	{
		_playback_manager.validateTestManager(this);

		// Periodic saving is stopped before monitors end the test, so no save runs against
		// monitors that have stopped.
		synchronized(this) { if (_spm_collection_runner != null) _spm_collection_runner.stop(); }
		_playback_manager.endLoadtestDataCollection();
		boolean complete = _thread_controller.finish(timeout, timeout_units);
		// The seal is released before the manager is cleared, so the server list is editable again
		// once the test is over.
		_playback_manager.releaseSeal(_test_controller);
		_playback_manager.testCompleted(this);

		return complete;
	}


	synchronized MonitorPauseController getPauseController() { return _pause_controller; }
	ThreadFactory getThreadFactory() { return _thread_factory; }
	LoadtestResult getTestResult() { return _test_controller.getTestResult(); }
	ThreadGroupController getThreadGroupController() { return _thread_controller; }


	/**
	 * At most one runner is created per test, however many monitors prepare for it.
	 */
	synchronized void ensureSpmTestCollectorPrepared()
	{
		if (_spm_collection_runner != null) return;

		PeriodicTask periodic_task = new PeriodicTask(Clock.getDefaultClock())
		{
			private long _initial_event_expected_timestamp;
			@Override
			protected void runOperationLoop()
			{
				_initial_event_expected_timestamp = getScheduledWakeupClockTime();
				super.runOperationLoop();
			}

			@Override
			public void run() { runOperationLoop(); }


			@Override
			protected void runTask() throws Exception
			{
				// Measured from the first scheduled wakeup rather than the wall clock, so a late
				// wakeup does not skew elapsed time; e.g. a 5 s interval gives 0, 5000, 10000 ms.
				Long elapsed_milliseconds = _clock.units.toMillis(getScheduledWakeupClockTime() - _initial_event_expected_timestamp);
				_playback_manager.saveLastSamples(elapsed_milliseconds);
			}
			
			@Override
			protected boolean checkRunning() { return super.checkRunning() && !_thread_controller.isStopped(); }
		};

		periodic_task.setInterval(_test_controller.getTestResult().getLoadProfile().getSamplePeriodDuration());
		_spm_collection_runner = new PeriodicTaskRunner<PeriodicTask>(_thread_factory, periodic_task);
	}



	private PeriodicTaskRunner<PeriodicTask> _spm_collection_runner;


	final ServerMonitorManager _playback_manager;
	final LoadtestController _test_controller;
	final ThreadGroupController _thread_controller;
	final ThreadFactory _thread_factory;

	private MonitorPauseController _pause_controller;
}
