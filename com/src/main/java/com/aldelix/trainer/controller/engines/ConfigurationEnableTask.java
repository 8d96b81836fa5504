/*
 * Callable that adds a configuration to the shared manager when asked, then calls enable
 * repeatedly, sleeping between attempts, and returns the configuration once enabled. When attempts
 * run out it rethrows the last exception and, if configured, first reports the failure to the
 * activation listener.
 */
package com.aldelix.trainer.controller.engines;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class ConfigurationEnableTask implements Callable<EngineConfiguration> {
    public ConfigurationEnableTask(final EngineConfiguration configuration, boolean add_first) {
        _configuration = configuration;
        _add_first = add_first;
    }
    
    public ConfigurationEnableTask(final EngineConfiguration configuration) {
        // Adds the configuration first only if the manager did not hold it when this task was
        // constructed.
        this(configuration, !EngineConfigurationManager.INSTANCE.contains(configuration));
    }
    
    @Override
    public EngineConfiguration call() throws Exception {
        if(_add_first) { EngineConfigurationManager.INSTANCE.addConfiguration(_configuration); }
        int attempts_left = _max_retries;
        boolean enabled = false;
        do {
            try {
                _configuration.enable();
                enabled = true;
            } catch(Exception e) {
                // Post-decrement sets the count: with the default of 0 the first failure is
                // rethrown, while 2 allows three attempts, failing with attempts_left at 2, then
                // 1, then throwing at 0.
                if(attempts_left-- <= 0) {
                    if(_notify_listeners) { EngineConfigurationManager.INSTANCE._activation_listener.engineAutoActivationFailed(_configuration, e); }
                    throw e;
                }
                // Blocks the calling thread between attempts; an interrupt ends call with
                // InterruptedException.
                Thread.sleep(_retry_delay_ms);
            }
        } while(!enabled);
        
        return _configuration;
    }
    
    public void setRetryDelay(long time, TimeUnit unit) { _retry_delay_ms = unit.toMillis(time); }
    public void setMaxRetries(int retry_count) { _max_retries = retry_count; }
    
    /**
     * set whether to notify listeners if this task ends in an exception
     * @param notify indicates whether to notify the listeners
     */
    public void setNotifyAutomaticEnableListenersOnFailure(boolean notify) { _notify_listeners = notify; }
    
    private final boolean _add_first;
    /**
     * False unless set, so by default failures are only rethrown and listeners are not told.
     */
    private boolean _notify_listeners;
    protected final EngineConfiguration _configuration;
    private int _max_retries = 0;
    private long _retry_delay_ms = 2000;
}
