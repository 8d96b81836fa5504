package com.aldelix.trainer.model.engines;

import com.google.common.util.concurrent.ListenableFuture;
import com.aldelix.trainer.controller.engines.CloudDatacenter;
import com.aldelix.trainer.controller.engines.EngineConfiguration;
import com.dalvinia.trainer.model.TestcaseType;

import java.util.Collection;
import java.util.List;

/**
 * Receives the requests of {@link EngineAssignmentRule}s: carries them out on the engines
 * ({@link EngineConfigurationApplicator}) or only counts them ({@link EngineAssignmentSimulator}).
 */
public interface EngineConfigurationRequestProxy {

    /**
     * Enables an engine that is not yet configured.
     */
    void enableNewConfiguration(EngineConfiguration aNewConfiguration);

    /**
     * Enables (true) or disables (false) a configured engine.
     */
    void setConfigurationState(EngineConfiguration aConfiguration, boolean aState);

    /**
     * Launches new cloud engines in the datacenter.
     *
     * @return the engines launched, when the launch is complete.
     */
    ListenableFuture<List<EngineConfigurationResult>> launchNewEngines(CloudDatacenter aDatacenter, int aEngineCount);

    /**
     * Receives the engines that no rule dealt with.
     */
    void setRemainingEngines(Collection<EngineConfiguration> aRemainingConfigurations);

    /**
     * @return the kind of testcase the engines are launched for; null if any kind will do.
     */
    TestcaseType getOptimalTypeForEngineLaunch();
}
