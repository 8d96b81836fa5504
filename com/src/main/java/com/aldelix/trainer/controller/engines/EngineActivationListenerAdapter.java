package com.aldelix.trainer.controller.engines;

import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;

/**
 * Empty implementations of every listener callback, so subclasses override only the events they
 * need.
 */
public abstract class EngineActivationListenerAdapter implements EngineActivationListener
{
    /**
     * This event occurs when a CloudEngineConfiguration <i>finishes</i> its
     * state change such as powering up or laucnhing application services.
     * @param configuration 
     */
    @Override
    public void engineConfigurationStateChanged (CloudEngineConfiguration configuration) {}
    
    /**
     * An error occurred attempting some CloudEngineConfiguration's state change
     * such as powering up or laucnhing application services.
     * @param configuration
     * @param error 
     */
    @Override
    public void engineConfigurationStateChangeFailed (CloudEngineConfiguration configuration, final Exception error) {}
    
    @Override
    public void engineConfigurationAdded (EngineConfiguration configuration) {}
    
    @Override
    public void engineActivationStateChanged (EngineConfiguration engine) {}
    
    @Override
    public void engineForcablyDisabled
    (
        EngineConfiguration engine, 
        EngineMetricSetDefinition definition, 
        Exception reason
    ) {}
    
    @Override
    public void engineConfigurationRemoved (EngineConfiguration configuration) {}
    
    @Override
    public void engineAutoActivationFailed (EngineConfiguration engine, Exception error) {}
}
