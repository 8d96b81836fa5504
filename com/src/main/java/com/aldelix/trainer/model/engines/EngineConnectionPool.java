package com.aldelix.trainer.model.engines;

import com.aldelix.trainer.controller.engines.ConfigurationEnableTask;
import com.aldelix.trainer.controller.engines.EngineConfiguration;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.dalvinia.util.progress.CompletionServiceQueue;
import com.dalvinia.util.progress.CompoundJobQueue;
import com.dalvinia.util.progress.ConcurrentJobQueue;

/**
 * Object managing engine connection requests for manually configured engines and cloud engines.
 * 
 */
public final class EngineConnectionPool {

    /**
     * Only the manual pool is added here; the cloud pool receives this object and can add its own
     * work to the compound queue.
     */
    EngineConnectionPool() {
        _job_queue = new CompoundJobQueue();
        _job_queue.addQueue(_manual_engine_pool);
        // The cloud pool is built last because it is handed this object while the constructor is
        // still running.
        _cloud_pool = new CloudEngineConnectionPool(this);
    }

    public ConcurrentJobQueue getJobQueue() {
        return _job_queue;
    }

    public CloudEngineConnectionMonitor getCloudConnectionMonitor() {
        return _cloud_pool;
    }

    /**
     * Schedules the connection of the provided engine on the manual engine pool.
     * 
     * @param aEngine
     *            {@link EngineConfiguration} corresponding to the engine to be connected.
     * @param aIsNewEngine
     *            true if aEngine is a newly created configuration.
     */
    public void scheduleManualEngineConnection(final EngineConfiguration aEngine, boolean aIsNewEngine) {
        ConfigurationEnableTask enable_task = new ConfigurationEnableTask(aEngine, aIsNewEngine);
        // Listeners are told of failures, so automatic-enable listeners hear about a failed
        // connection too.
        enable_task.setNotifyAutomaticEnableListenersOnFailure(true);
        // Submitting only queues the task; completion is awaited later through getJobQueue.
        _manual_engine_pool.submit(enable_task);
    }

    /**
     * Composite job queue managing both manual and cloud engine connection processes.
     * 
     * @readonly
     */
    final CompoundJobQueue _job_queue;

    /**
     * Queue running the connection tasks of manually configured engines.
     * 
     * @readonly
     */
    private final CompletionServiceQueue<EngineConfiguration> _manual_engine_pool = new CompletionServiceQueue<EngineConfiguration>(EngineConfigurationManager.INSTANCE
            .getEngineTaskService());

    /**
     * Connection monitor overseeing all cloud engine launches.
     * 
     * @readonly
     */
    private final CloudEngineConnectionPool _cloud_pool;

}
