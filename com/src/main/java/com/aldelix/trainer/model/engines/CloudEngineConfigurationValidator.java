package com.aldelix.trainer.model.engines;

import com.aldelix.trainer.controller.engines.CloudAccountConfiguration;
import com.aldelix.trainer.controller.engines.EngineConfiguration;
import com.aldelix.trainer.model.LoadProfile;
import com.dalvinia.util.progress.CancelledOperationException;
import com.dalvinia.util.progress.ConcurrentStepProgressListener;

import java.util.Collection;
import java.util.List;

/**
 * Checks whether cloud engines could be launched, without registering any of them
 * with the Engine Configuration Manager.  This is used
 * to determine if the current cloud account configurations are valid.
 */
public class CloudEngineConfigurationValidator extends CloudConnectedEngineConfigurationProxy
{
    public CloudEngineConfigurationValidator(LoadProfile profile)
    {
        super(profile);
    }

    @Override
    public void enableNewConfiguration(EngineConfiguration config)
    {
        // Ignored.
    }

    @Override
    public void setConfigurationState(EngineConfiguration config, boolean use)
    {
        // Ignored.
    }

    @Override
    protected List<EngineConfigurationResult> runCloudEngineLauncher(CloudAccountConfiguration account, ICloudMachineLaunchRecipeProvider recipe_provider, int engines) throws Exception
    {
        // The launcher is built with a null third argument and only asked to validate, so no
        // engine is started.
        return EngineConfigurationResult.fromMessages(account.createCloudEngineLauncher(recipe_provider, engines, null).validateCanLaunchEngines());
    }

    @Override
    public void setRemainingEngines(Collection<EngineConfiguration> remaining_engines)
    {
        // Ignored.
    }
    
    /**
     * Wait for all the engine launch jobs to complete.
     * @param monitor Monitors progress and errors.
     * @throws InterruptedException
     */
    public void awaitCompletion(ConcurrentStepProgressListener monitor) throws InterruptedException, CancelledOperationException
    {
        // Blocks until every queued validation job has finished, or throws if the monitor reports
        // cancellation.
        getLaunchPool().awaitCompletion(monitor);
    }

}
