/*
 * Launches cloud engines asynchronously for engine-assignment rules. launchNewEngines submits a
 * task to this proxy's own launch pool. When that task runs, it looks up the first account
 * configured for the datacenter and picks a recipe provider for the optimal testcase type. It then
 * hands both, with the engine count, to the subclass's runCloudEngineLauncher. The account map is
 * loaded once at construction and reused by every launch.
 */
package com.aldelix.trainer.model.engines;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.aldelix.trainer.controller.engines.CloudAccountConfiguration;
import com.aldelix.trainer.controller.engines.CloudAccountConfigurationMap;
import com.aldelix.trainer.controller.engines.CloudDatacenter;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.util.TextFactory;

import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.Callable;

/**
 * Implements those portions of the Engine Configuration proxy
 * that apply specifically to cloud-connected engines.
 */
abstract class CloudConnectedEngineConfigurationProxy extends AbstractEngineConfigurationRequestProxy
{
	private final CloudEngineLaunchPool _engine_launch_pool;
    private final CloudAccountConfigurationMap _cloud_accounts;
    
    public CloudConnectedEngineConfigurationProxy(LoadProfile profile)
    {
        super(profile);
        
        // Each proxy owns its pool, so awaiting completion on it covers only the launches
        // requested through this proxy.
        _engine_launch_pool = new CloudEngineLaunchPool();
        _cloud_accounts = CloudAccountConfigurationMap.loadConfiguredAccounts();
    }
    
	@Override
	public ListenableFuture<List<EngineConfigurationResult>> launchNewEngines(final CloudDatacenter datacenter, final int engines)
	{
		// A zero count returns an already-completed empty future without touching the pool, so it
		// adds nothing for awaitCompletion to wait on.
		if (engines < 0) throw new IllegalArgumentException("engines: " + engines);
		if (engines == 0) return Futures.immediateFuture(Collections.<EngineConfigurationResult>emptyList());
		
		return _engine_launch_pool.startEngines(new Callable<List<EngineConfigurationResult>>() {
			@Override
			public List<EngineConfigurationResult> call() throws Exception
			{
				// This runs later on the engine task service thread, not the caller's; any
				// exception thrown here surfaces as a failure of the returned future.
				CloudAccountConfiguration account = getCloudAccountMap().getFirstConfiguration(datacenter);
				if (account == null) {
					throw new NoSuchElementException(TextFactory.getText("EngineConfigurationApplicator.missing_account", new Object[]{datacenter.toString()}));
				}
                ICloudMachineLaunchRecipeProvider recipe_provider = getBestCloudMachineProviderForTestcaseType(account, getOptimalTypeForEngineLaunch());
				return runCloudEngineLauncher(account, recipe_provider, engines);
			}
		});
	}

    /**
     * Subclasses decide what launching means; the validator, for instance, only checks whether the
     * account could launch the engines.
     */
    protected abstract List<EngineConfigurationResult> runCloudEngineLauncher(CloudAccountConfiguration account, 
        ICloudMachineLaunchRecipeProvider recipe_provider, int engines) throws Exception;
    
	CloudEngineLaunchPool getLaunchPool()
	{
		return _engine_launch_pool;
	}

	CloudAccountConfigurationMap getCloudAccountMap()
	{
		return _cloud_accounts;
	}
}
