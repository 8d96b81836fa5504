package com.aldelix.trainer.model.engines;

import com.aldelix.trainer.controller.engines.CloudAccountConfiguration;
import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;
import com.aldelix.trainer.controller.engines.EngineConfiguration;
import com.aldelix.trainer.model.LoadProfile;

import java.util.Collection;
import java.util.List;

/**
 * An {@link EngineConfigurationRequestProxy} implementation that actually configures engine state through asynchronous connection tasks.
 * 
 */
public class EngineConfigurationApplicator extends CloudConnectedEngineConfigurationProxy {

    public EngineConfigurationApplicator(LoadProfile aTest) {
        super(aTest);
    }

    public void enableNewConfiguration(EngineConfiguration aNewEngine) {
        // true marks the engine as a new configuration instead of a previously known one.
        _engine_connection_pool.scheduleManualEngineConnection(aNewEngine, true);
    }

    public void setConfigurationState(EngineConfiguration aConfiguration, boolean aState) {
        if(aState) {
            if(aConfiguration instanceof CloudEngineConfiguration) {
                CloudEngineConfiguration cloud_config = (CloudEngineConfiguration)aConfiguration;
                // An engine still waiting for its automatic connection is handed to the monitor,
                // so a second manual connection is not started for it.
                if(cloud_config.isAutomaticConnectionPending()) {
                    // The cloud engine is still waiting for its automatic connection, so
                    // register it with the cloud connection monitor instead of connecting it now.
                    _engine_connection_pool.getCloudConnectionMonitor().registerPendingCloudEngineConnection(cloud_config);
                    return;
                }
            }
            
            // Every other engine being enabled, including cloud engines with no pending
            // connection, goes through the manual connection queue.
            _engine_connection_pool.scheduleManualEngineConnection(aConfiguration, false);
        }
        else {
            // Disabling happens at once and is not queued, so it is not awaited by the completion
            // sequencer.
            aConfiguration.disable();
        }
    }

    public void setRemainingEngines(Collection<EngineConfiguration> aRemainingConfigurations) {
        // Do nothing.
    }

    protected List<EngineConfigurationResult> runCloudEngineLauncher(CloudAccountConfiguration aConfiguration, ICloudMachineLaunchRecipeProvider aRecipeProvider, int aInstanceCount)
            throws Exception {
        // The launcher gets the pool's monitor so launched engines can register their pending
        // connections with it.
        return EngineConfigurationResult.fromEngineConfigurations( //
                aConfiguration.createCloudEngineLauncher( //
                        aRecipeProvider, aInstanceCount, getConnectionPool().getCloudConnectionMonitor()) //
                        .launchEngines());
    }

    EngineConnectionPool getConnectionPool() {
        return _engine_connection_pool;
    }

    /**
     * Object that completes automated engine connection and manual server connection.
     * 
     * @readonly
     */
    private final EngineConnectionPool _engine_connection_pool = new EngineConnectionPool();

}
