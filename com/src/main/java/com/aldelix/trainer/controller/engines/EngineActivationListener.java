package com.aldelix.trainer.controller.engines;

import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;

/**
 * Told when engine configurations are added or removed, and when engines are enabled, disabled
 * or fail.
 */
public interface EngineActivationListener extends CloudEngineStateChangeListener
{
    /**
     * Listeners also receive cloud state changes through the inherited
     * CloudEngineStateChangeListener methods.
     */
    void engineConfigurationAdded (EngineConfiguration configuration);

    void engineConfigurationRemoved (EngineConfiguration configuration);

    /**
     * The engine was enabled or disabled.
     */
    void engineActivationStateChanged (EngineConfiguration engine);

    /**
     * The engine was disabled because of an error.
     * @param definition the metric set definition the engine reported to, or null
     */
    void engineForcablyDisabled (EngineConfiguration engine, EngineMetricSetDefinition definition, Exception reason);

    /**
     * Enabling the engine without a user's request failed.
     */
    void engineAutoActivationFailed (EngineConfiguration engine, Exception error);
}
