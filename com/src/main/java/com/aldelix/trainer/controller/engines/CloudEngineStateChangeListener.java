package com.aldelix.trainer.controller.engines;

/**
 * Told about state changes of cloud engines, such as powering up or shutting down.
 */
public interface CloudEngineStateChangeListener
{
    /**
     * A CloudEngineConfiguration <i>finished</i> a state change.
     */
    void engineConfigurationStateChanged (CloudEngineConfiguration configuration);

    /**
     * A state change of a CloudEngineConfiguration failed.
     */
    void engineConfigurationStateChangeFailed (CloudEngineConfiguration configuration, Exception error);
}
