package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.server.distributions.EngineIndex;
import com.aldelix.trainer.server.distributions.TestcaseIndex;
import com.aldelix.trainer.server.distributions.UserDistributionMap;
import com.aldelix.trainer.server.iPlaybackEngine;
import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;
import com.dalvinia.datamodel.metrics.operation.SaveSchedulingPriority;
import com.dalvinia.filing.PreparedObjectSerializer;
import com.dalvinia.net.http.PlayMode;
import com.dalvinia.util.threads.Finishable;
import com.dalvinia.util.threads.GroupParkPoint;
import com.dalvinia.util.threads.SimpleThreadFactory;
import com.dalvinia.util.threads.ThreadGroupController;
import com.dalvinia.vm.OOMMonitor;

import java.rmi.ConnectException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Coordinates interaction with a single test across all engines used by a playback manager.
 * Each test manager is dedicated to a single test name, and all test/engine coordination uses that name.
 */

public final class EngineTestManager implements Finishable
	{
	/**
	 * @param manager  the manager to coordinate work over
	 * @param test_name  the test currently being processed 
	 */
	EngineTestManager(EnginePlaybackManager manager, String test_name)
		{
		_playback_manager = manager;
        _test_name = test_name;
        _thread_controller = new ThreadGroupController(_playback_manager._threads,"Engine Test data collectors");
        resetThreadPool();
		}

	/**
	 * Verifies this object is still the playback manager's active test manager
	 */
	private void validateActiveManager()
		{
		if (_playback_manager.getTestManager()!= this)
			throw new IllegalStateException("Playback manager configured for different test");
		}
	
	public EnginePlaybackManager getPlaybackManager()
		{	return _playback_manager;	}
    
    /**
     * Sizes the shared command pool from summed engine ping times, so slow links get more parallel
     * senders, then starts the threads up front.
     */
    public void callibrateThreadPool()
        {
        final long[] total_ping= new long[]{0,0};
        doToEachEngine(new PerEngineAction(){
            public void call(EngineCallResult result)
                {
                long ping= result._engine_monitor.ping();
                synchronized(total_ping)
                    {
                    total_ping[0]+= Math.min(1000000000, ping); // don't consider any ping over a second
                    total_ping[1]++;
                    }
                }
            }, null);
        // Sum is nanoseconds, capped at one second per engine, so whole seconds here approximate
        // the number of engines whose pings added up to a second or more. Example: 3 engines at
        // 1s, 1s, 0.4s give 2400000000 ns, which becomes 2.
        total_ping[0]/= 1000000000; // convert from time_nanos to second
        // Pool size is at least MIN_PARALLELISM but never more than MAX_PARALLELISM or the engine
        // count; e.g. 2 with MIN 4, MAX 10 and 6 engines gives 4.
        total_ping[0]= Math.min(Math.min(total_ping[1],MAX_PARALLELISM), Math.max(MIN_PARALLELISM, total_ping[0]));
        
        Debug.log.out("Configuring engine command thread pool with size: " + total_ping[0]);
        EXECUTOR_SERVICE.setMaximumPoolSize(Math.max((int)total_ping[0], EXECUTOR_SERVICE.getMaximumPoolSize()));
        EXECUTOR_SERVICE.setCorePoolSize((int)total_ping[0]);
        EXECUTOR_SERVICE.setMaximumPoolSize((int)total_ping[0]);
        // Core threads stay alive while a test runs; resetThreadPool turns timeout back on when
        // the test is deactivated.
        EXECUTOR_SERVICE.allowCoreThreadTimeOut(false);
        try
            {
            EXECUTOR_SERVICE.prestartAllCoreThreads();
            }
        catch(OutOfMemoryError error)
            {
            // Thread creation can fail with OOM; it is reported before being rethrown.
            OOMMonitor.notifyOOM(error);
            throw error;
            }
        }
	
	/**
	 * Starts one data collector per engine and blocks until each reports its test startup; an
	 * engine whose startup fails is killed while the rest go on.
	 */
	public void start()
		{
		validateActiveManager();
		SimpleThreadFactory threads= new SimpleThreadFactory();
		threads.setDaemon(Boolean.FALSE);
		threads.setThreadGroup(_thread_controller._threads);
		threads.setPriority(Thread.NORM_PRIORITY-1);
		
		Collection<TestDataCollector> startup_collectors;
		// Wakes any monitor parked for a service change before the new collectors start.
		_sample_park.releaseAll();
		
		synchronized (_playback_manager)
			{
			List<EngineMonitor> engine_list= _playback_manager.getEngineList();
			startup_collectors= new ArrayList<>(engine_list.size());
			for (EngineMonitor monitor: engine_list)
				{
				TestDataCollector collector= new TestDataCollector(monitor, this, threads);
				startup_collectors.add(collector);
				collector.start();
				}
			}
		
		// wait until all engines have reported starting the test
		for (TestDataCollector startup_task: startup_collectors)
			{
			try
                {
                startup_task._startup_task.get();
                }
            catch (InterruptedException ex)
                {
                Debug.log.out("EngineTestManager.start() received interrupt during startup", ex);
                // On interrupt the remaining startup results are not awaited.
                break;
                }
			catch (ExecutionException ex)
                {
                _playback_manager.kill(startup_task._monitor, ex, "start_failure", _test_name, System.currentTimeMillis());
                }
			}
		}

    /**
     * Sends each engine an idle configuration so it leaves the test, kills engines that fail,
     * shrinks the pool and unregisters this manager.
     */
    private void deactivate()
        {
        final PerEngineAction action= new PerEngineAction()
            {
            public void call(EngineCallResult result)
                {
                try
                    {
                    EngineMonitor monitor= result._engine_monitor;
                    iPlaybackEngine engine= monitor.getEngine();
                    PreparedObjectSerializer serializer= new TestConfigurationTransferrer(
                            EngineConfigurationData.createIdleTestConfigurationData(
                                    LiveMetricService.getActiveInstance().getTest(), monitor.getActiveEngineDefinitions()));
                    try
                        {
                        engine.setTestConfiguration(serializer);
                        }
                    finally
                        {
                        // Temporary files are removed whether or not the transfer succeeded.
                        serializer.cleanupTemporaryFiles();
                        }
                    monitor.resetLiveEngineReference();
                    }
                catch (Exception ex)
                    {
                    result._exception= ex; // record exception, collected later
                    }
                }
            };
        // Switches the playback manager to configurable data before the engines are reconfigured.
        _playback_manager.switchToConfigurableData();
        doToEachEngine(action, new KillEngineOnAnyException("stop_failure"));
        resetThreadPool();
        _playback_manager.deactivateTestManager(this);
        }
    
    private void resetThreadPool()
        {
        EXECUTOR_SERVICE.setMaximumPoolSize(Math.max(MIN_PARALLELISM, EXECUTOR_SERVICE.getMaximumPoolSize()));
        EXECUTOR_SERVICE.setCorePoolSize(MIN_PARALLELISM);
        EXECUTOR_SERVICE.setMaximumPoolSize(MIN_PARALLELISM);
        EXECUTOR_SERVICE.allowCoreThreadTimeOut(true);
        }
    
    @Override
    public boolean finish(long timeout, TimeUnit unit)  throws InterruptedException
        {
        return stop(unit.toMillis(timeout));
        }
    
    /**
     * Stops the current test, waits upto the timeout for the test to stop gracefully
     * @param timeout_millis
     * @throws InterruptedException
     */
	public boolean stop(long timeout_millis) throws InterruptedException
		{
        long start= System.currentTimeMillis();
		validateActiveManager();
		// Releases monitors parked for a service change so they do not block the stop.
		_sample_park.releaseAll();
		
		final PerEngineAction action= new PerEngineAction()
			{
			public void call(EngineCallResult result)
				{
				try
                    { result._engine_monitor.getEngine().stop(); }
				catch (Exception ex)
				    { result._exception= ex; }
				}
		 	};
		                           
        synchronized (_playback_manager)
            {
            // Checked again under the lock, since another test manager may have become active
            // between the two checks.
            validateActiveManager();
	 		doToEachEngine(action, new KillEngineOnAnyException("stop_failure"));
            }
        // Collector threads get whatever is left of the timeout after the engine stop calls, but
        // at least 10 ms.
        boolean finished= _thread_controller.stop(Math.max(10, timeout_millis - (System.currentTimeMillis() - start))); // finish shutting down collector threads;
        deactivate();
        // Left at one thread after deactivate restored the minimum size.
        EXECUTOR_SERVICE.setCorePoolSize(1);
        EXECUTOR_SERVICE.setMaximumPoolSize(1);
        return finished;
		}
	
	/**
	 * Validates every engine, disables those that fail and, if no monitor is left, enables the
	 * local engine so playback still has one.
	 */
	public void prepareEngines() throws Exception
		{
		final Queue<EngineConfiguration> invalid= new LinkedList<>();
        final int engine_capacity_override= SystemProperties.getInstance().getRemoteEngineCapacityOverride();
		final PerEngineAction action= new PerEngineAction()
			{
			public void call(EngineCallResult result)
				{
				try
					{
					result._engine_monitor.validateForPlayback();
                    // Only a positive override replaces the engine's own capacity.
                    if (engine_capacity_override > 0)
                        result._engine_monitor.getEngine().setMaximumCapacity(engine_capacity_override);
					}
				catch (Exception ex)
					{ result._exception= ex; }
				}
		 	};
        
        final ReduceAction reduce_action= new ReduceAction()
            {
            public void call(Collection<EngineCallResult> results)
                {
                for (EngineCallResult result : results)
                    {
                    if (result._exception!= null)
                        {
                        EngineConfiguration configuration= result._engine_monitor.getConfiguration();
                        Debug.log.out("Error enabling engine " + configuration.getEngineName(), result._exception);
                        invalid.offer(configuration);
                        }
                    }
                }
            };
		                           
        synchronized (_playback_manager)
            {
            doToEachEngine(action, reduce_action);
            
            // disable any problematic engines
            for (EngineConfiguration configuration; (configuration= invalid.poll()) != null; )
                configuration.disable();
            
            // auto-add LocalEngineConfiguration if all other configurations were disabled
            if (!_playback_manager.hasMonitors())
                {
                EngineConfiguration local_configuration= LocalEngineConfiguration.INSTANCE;
                _playback_manager._config_manager.addConfiguration(local_configuration);
                local_configuration.setAutoEnable(true);
                local_configuration.enable();
                }
            }
		}
	
	public void addUsersToEngines(final UserDistributionMap new_user_map, final long over_milliseconds)
		{
		validateActiveManager();
		final PerEngineAction action= new PerEngineAction()
			{
			public void call(EngineCallResult result)
				{
				try
					{
					iPlaybackEngine engine= result._engine_monitor.getEngine();
					
					// Array is indexed by TestcaseIndex.i, which assumes indices run from 0 to
					// size-1.
					int[] engine_users= new int[new_user_map.getTestcaseIndices().size()];
					for (TestcaseIndex testcase_index: new_user_map.getTestcaseIndices())
						engine_users[testcase_index.i]= new_user_map.getUsers(new EngineIndex(result._engine_id), testcase_index);
					
					engine.addUsers(engine_users, over_milliseconds);
					}
				catch (Exception ex)
					{ result._exception= ex; }
				}
		 	};
		 		                           
        ReduceAction reduce_action= new ReduceAction()
            {
            public void call(Collection<EngineCallResult> results)
                {
                for (EngineCallResult result : results)
                    {
                    // A connection failure is only recorded as an error and the engine is kept;
                    // any other failure kills the engine.
                    if (result._exception instanceof ConnectException)
                        {
                        result._engine_monitor.reportError(result._exception);
                        EngineError.storeErrorInTest("add_users_failure", result._engine_monitor.getConfiguration().getEngineName(), result._exception, null, result._request_time, SaveSchedulingPriority.DEEP_SAVE);
                        }
                    else if (result._exception!= null)
                        _playback_manager.kill(result._engine_monitor, result._exception, "add_users_failure", _test_name, result._request_time);
                    }
                }
            };
        
        doToEachEngine(action, reduce_action);
		}
	
	/**
	 * Function to apply to each engine assigned to a test manager
	 */
	public interface PerEngineAction
		{
		public void call(EngineCallResult result) throws RemoteException, NotBoundException;
		}

	/**
	 * Single-engine result (arguments and outputs) from action called across all engines assigned to a test manager
	 */
	public static class EngineCallResult
		{
		EngineCallResult(EngineMonitor monitor, int engine_id)
			{
			_engine_monitor= monitor;
			_engine_id= engine_id;
			}
        /** Contains the time when the request was sent to the engine */
        public long _request_time= -1;
		/** index of the engine processed in the playback manager's engine list */
		public final int _engine_id;
		/** engine processed */
		public final EngineMonitor _engine_monitor;
		/** result arg */
		public Exception _exception= null;
		}
	
	/**
	 * Function to apply to the collection of results generated by each per-engine action 
	 */
	public interface ReduceAction
		{
		public void call(Collection<EngineCallResult> results);
		}
    
    /**
     * Kills every engine whose action left an exception, using the given failure name in the
     * report.
     */
    public class KillEngineOnAnyException implements ReduceAction
        {
        public KillEngineOnAnyException(String failure_name){ _failure_name= failure_name; }
        private final String _failure_name;
            
        public void call(Collection<EngineCallResult> results)
            {
            for (EngineCallResult result : results)
                if (result._exception!= null)
                    _playback_manager.kill(result._engine_monitor, result._exception, _failure_name, _test_name, result._request_time);
            }
        }
	
	/**
	 * Coordinates delegation of work to engines
	 * @param per_engine_action  action to apply
	 * @param reduce_action  function for examining results of each action
	 */
	public void doToEachEngine(final PerEngineAction per_engine_action, final ReduceAction reduce_action)
		{
		List<Future<EngineCallResult>> futures;
		// Only submission is under the lock, so the engine list is a consistent snapshot; waiting
		// is done outside it.
		synchronized (_playback_manager)
			{
			List<EngineMonitor> engine_list= _playback_manager.getEngineList();
			futures= new ArrayList<>(engine_list.size());
			for (ListIterator<EngineMonitor> engine_iter= engine_list.listIterator(); engine_iter.hasNext();)
				{
				EngineMonitor monitor= engine_iter.next();
				// previousIndex after next() is the position of this monitor in the engine list.
				final EngineCallResult result= new EngineCallResult(monitor, engine_iter.previousIndex());
                result._request_time= System.currentTimeMillis(); // initialize the request time in case the task is never called
				futures.add(EXECUTOR_SERVICE.submit(new Callable<EngineCallResult>()
					{
					public EngineCallResult call() throws Exception
						{
						try
                            {
                            result._request_time= System.currentTimeMillis();
                            per_engine_action.call(result);
                            }
						catch (Exception ex)
						    { result._exception= ex; } // record the exception, sent together with the results of the task
                        return result;
						}
					}));
				}
			}
		// check results of operation
		
		Collection<EngineCallResult> results= new ArrayList<>(futures.size());
		for (Future<EngineCallResult> future: futures)
            {
            try
                {
                results.add(future.get());
                }
            catch (InterruptedException ex)
                {
                Debug.log.out("EngineTestManager.doToEachEngine() - interrupted while waiting for tasks to complete:", ex);
                break;
                }
            catch (Exception ex) // exceptions from the action are already caught in call(), so anything reaching here is unexpected
                { Debug.log.out("EngineTestManager.doToEachEngine() - engine task failed:", ex); }
            }
		// A null reduce action discards all results, including exceptions.
		if (reduce_action!= null)
			reduce_action.call(results);
		}
    
    /**
     * Coordinates delegation of work to engines
     * @param per_engine_action  action to apply
     * @param reduce_action  function for examining results of each action
     * @param parallelism  executor thread parallelism to use for the operation.  If the specified parallelism is greater than the configured parallelism, the shared pool is enlarged for the duration of the operation
     */
    public void doToEachEngine(final PerEngineAction per_engine_action, final ReduceAction reduce_action, int parallelism)
        {
        // The pool is only enlarged, never shrunk, and its size is restored afterwards even if the
        // operation throws.
        int org_parallism= EXECUTOR_SERVICE.getCorePoolSize();
        if (parallelism > 0 && parallelism > org_parallism)
            {
            try
                {
                EXECUTOR_SERVICE.setMaximumPoolSize(parallelism);
                EXECUTOR_SERVICE.setCorePoolSize(parallelism);
                doToEachEngine(per_engine_action, reduce_action);
                }
            finally
                {
                EXECUTOR_SERVICE.setCorePoolSize(org_parallism);
                EXECUTOR_SERVICE.setMaximumPoolSize(org_parallism);
                }
            }
        else
            doToEachEngine(per_engine_action, reduce_action);
        }

	public void applyUserContextPlayMode(final PlayMode playmode)
		{
		final PerEngineAction action= new PerEngineAction()
			{
			public void call(EngineCallResult result)
				{
				try
					{
					iPlaybackEngine engine= result._engine_monitor.getEngine();
                    try
                        { engine.applyUserContextPlayMode(playmode); }
                    catch (RemoteException ex)
                        { // fall back to the old playmode form when the engine rejects the new one
                        int old_playmode;
                        try
                            {
                            old_playmode= playmode.getOldPlayMode();
                            }
                        catch (UnsupportedOperationException count_ex)
                            {
                            Debug.log.out("Unable to downgrade playmode for engine: " + playmode, count_ex);
                            // Rethrows the original remote failure, not the downgrade error, when
                            // no older form exists.
                            throw ex;
                            }
                        engine.applyUserContextPlayMode(old_playmode);
                        }
					}
				catch (Exception ex)
					{ result._exception= ex; }
				}
		 	};
		// Checked before and again under the lock, since another test manager may take over in
		// between.
		validateActiveManager();                          
        synchronized (_playback_manager)
            {
            validateActiveManager();
	 		doToEachEngine(action, new KillEngineOnAnyException("play_mode_failure"));
            }
		}

	public void setLiveDataConfiguration(final Collection<Integer> set_ids, final int sample_period_millis)
		{
		// apply settings on each engine
		final PerEngineAction action= new PerEngineAction()
			{
			public void call(EngineCallResult result)
                {
                try
                    {
                    result._engine_monitor.getEngine().setLiveDataConfiguration(set_ids, sample_period_millis);
                    }
                catch (Exception ex)
                    { result._exception= ex; }
                }
            };
		validateActiveManager();
        synchronized (_playback_manager)
            {
            validateActiveManager();
            doToEachEngine(action, new KillEngineOnAnyException("live_data_failure"));
            }
		}
	
	/**
	 * Blocks the monitor on this manager's park point until the test starts or stops, then drops
	 * its cached live engine reference.
	 */
	public void prepareMonitorForTestChange(EngineMonitor monitor)
	    {
	    monitor.awaitServiceChange(_sample_park);
    	monitor.resetLiveEngineReference();
	    }
	
	// --- private data ---
	
	/** Refers to the manager this object is coordinating work for */
	final EnginePlaybackManager _playback_manager;
    final ThreadGroupController _thread_controller;
	/** Sychronization point released when the test starts or stops, used by monitors awaiting a service change */
	private final GroupParkPoint _sample_park= new GroupParkPoint();
	private final String _test_name;
	
// engine command processing parallelism settings
    /** Minimum number of engines to send operational commands to in parallel */
    public static final int MIN_PARALLELISM= SystemProperties.getInstance().getMinimumEngineCommandThreadPoolSize();
    /** Maximum number of engines to send operational commands to in parallel */
    public static final int MAX_PARALLELISM= SystemProperties.getInstance().getMaximumEngineCommandThreadPoolSize();
    /** Number of engines to send operational commands to in parallel by default */
    public static final int DEFAULT_PARALLELISM= SystemProperties.getInstance().getEngineCommandParallelism();
    
	/** Thread pool processing engine commands */
	private static final ThreadPoolExecutor EXECUTOR_SERVICE= new ThreadPoolExecutor(1, 1, 15, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	
	}
