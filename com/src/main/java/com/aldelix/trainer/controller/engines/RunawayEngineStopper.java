/*
 * Stops a test left running on a failed engine, from a daemon thread in the playback manager's
 * dead-engine thread group. The thread sleeps the configured retry delay, then connects and asks
 * the engine to stop the named test. It repeats after any Throwable until one attempt completes,
 * and ends whether or not the test was still running.
 */
package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.vm.OOMMonitor;

    /**
     * Repeatedly tries to stop a runaway test on an engine until the engine can be reached
     */

class RunawayEngineStopper implements Runnable
    {
    private RunawayEngineStopper(EngineConfiguration failed_config, String test_name)
        {
        _test_name= test_name;
        _config= failed_config;
        }

    public static void scheduleStop(EngineConfiguration failed_config, String test_name, EnginePlaybackManager playback_manager)
        {
		// Daemon thread, so a retry loop against an unreachable engine does not keep the VM alive.
		Thread stopper_thread= new Thread(playback_manager._dead_engines, new RunawayEngineStopper(failed_config, test_name),
		        "Runaway Engine Test stopper for " + failed_config.getEngineName());
        stopper_thread.setDaemon(true);
        // An OutOfMemoryError from thread creation is reported to the monitor before being
        // rethrown to the caller.
        try
            { stopper_thread.start(); }
        catch(OutOfMemoryError ex_oom)
            {
            OOMMonitor.notifyOOM(ex_oom);
            throw ex_oom;
            }
        }
    
    @Override
    public void run()
        {
        while (true)
            {
            try
                {
                // Sleeping first delays even the first attempt by the retry delay; an interrupt
                // during the sleep is caught below like any other failure, so the loop continues.
                Thread.sleep(POST_MORTEM_STOP_RETRY);
                boolean admin_running_test= _config.connectToEngine().stopTest(_test_name);
                if (_debug_engine_post_mortem_stop)
                    {
                    if (admin_running_test)
                        Debug.log.out("RemoteEngineConfiguration$DeadEngineStopper - stopped test " + _test_name + " on engine " + _config.getEngineName());
                    else
                        Debug.log.out("RemoteEngineConfiguration$DeadEngineStopper - reconnected to engine " + _config.getEngineName() + ", but test " + _test_name + " is no longer running");
                    }
                    break;
                }
                catch (Throwable e)
                {
                if (_debug_engine_post_mortem_stop)
                    Debug.log.out("RemoteEngineConfiguration$DeadEngineStopper", e);
                }
            }
        }
    
    final String _test_name;
    private final EngineConfiguration _config;
    
    static public boolean _debug_engine_post_mortem_stop= DebugProperties.getDebugState("RunawayEngineStopper.progress");
    
    /** The amount of time to wait between each attempt to stop a runaway engine */
    static final long POST_MORTEM_STOP_RETRY= SystemProperties.getInstance().getEnginePostMortemStopRetryDelay().toMilliSeconds();
    }
