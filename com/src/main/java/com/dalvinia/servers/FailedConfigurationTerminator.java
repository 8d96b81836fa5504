/*
 * Forces a monitor configuration that could not be enabled into the disabled state, either at once
 * on a daemon thread or later, once the manager's active service becomes a
 * ConfigurableLiveService. terminateWhenTestComplete chooses between the two paths while holding
 * the monitor's model-modification lock. The deferred path registers an instance as a manager
 * listener, which disables the configuration and unregisters itself on the first qualifying
 * service change.
 */
package com.dalvinia.servers;

import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.operation.ConfigurableLiveService;

/**
 * Class responsible for disabling the configuration of a monitor that could
 * not be enabled.
 */
 class FailedConfigurationTerminator implements Runnable, ServerMonitorListener {

    protected FailedConfigurationTerminator(ServerMonitorConfiguration config)
    {
        if(null == config)
            throw new NullPointerException();
        _config = config;
    }

    @Override
    public void run() {
        final ServerMonitorConfiguration config = _config;
        // Runtime failures are logged, not thrown, so neither the spawned thread nor the listener
        // callback fails.
        try {
           config.forceDisabled();
        } catch(RuntimeException e) {
            Debug.log.out("Unable to disable server monitor configuration for " + config.getHost(), e);
        }
    }


    @Override
    public void activeServiceChanged(ServerMonitorManager monitorManager)
    {
        // Other service changes are ignored and the listener stays registered.
        if(!(monitorManager.getActiveService() instanceof ConfigurableLiveService))
            return;
        run();
        // Removing itself after run makes the disable happen once.
        monitorManager.removeListener(this);
    }

    @Override
    public void sampleDefinitionChangeReceived(ServerMonitor serverMonitor) {
        // No-op.
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": " + _config.getHost();
    }

    /**
     * Spawns a new daemon thread which disables the given monitor configuration.
     * @param thread_group New thread will be added to this group.
     * @param configuration The configuration to disable.
     */
    static public void asyncTerminate(
            final ThreadGroup                   thread_group,
            final ServerMonitorConfiguration    configuration) {
        Runnable r = new FailedConfigurationTerminator(configuration);
        // The thread is named by toString, e.g. "FailedConfigurationTerminator: " followed by the
        // host.
        Thread t = new Thread(thread_group, r, r.toString());
        t.setDaemon(true);
        t.start();
    }

    static public void terminateWhenTestComplete(ServerMonitorConfiguration config) {
        ServerMonitor monitor = config.getMonitor();
        // A configuration with no monitor has nothing to disable.
        if(null == monitor)
            return;
        ServerMonitorConfigurationManager manager = config.getManager();
        synchronized(monitor.getModelModificationLock()) {
            // Without a live service yet, disabling waits for the change; with one already active,
            // it starts now in the manager's thread group.
            if(!(monitor._manager.getActiveService() instanceof ConfigurableLiveService))
                monitor._manager.addListener(new FailedConfigurationTerminator(config));
            else
                asyncTerminate(manager.getThreadGroup(), config);
        }
    }

    private final ServerMonitorConfiguration _config;
}
