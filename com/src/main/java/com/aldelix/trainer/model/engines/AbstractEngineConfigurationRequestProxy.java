package com.aldelix.trainer.model.engines;

import com.aldelix.trainer.controller.engines.CloudAccountConfiguration;
import com.aldelix.trainer.controller.engines.amazon.AmazonConfiguration;
import com.aldelix.trainer.controller.engines.amazon.UserDataEngines;
import com.aldelix.trainer.model.LoadProfile;
import com.dalvinia.trainer.model.TestcaseType;

/**
 * Common methods and data for all the proxies that handle
 * action requests from engine assignment rules.
 */
public abstract class AbstractEngineConfigurationRequestProxy implements EngineConfigurationRequestProxy
{
    private final TestcaseType _optimal_type;
    
    public AbstractEngineConfigurationRequestProxy(LoadProfile profile)
    {
        // Any browser testcase in the profile makes the whole launch prefer real-browser engines.
        _optimal_type = profile.includesBrowserTestcases() ? TestcaseType.REAL_BROWSER : TestcaseType.HTTP;
    }
    
    @Override
    public TestcaseType getOptimalTypeForEngineLaunch()
    {
        return _optimal_type;
    }
    
	/**
	 * Chooses a launch recipe provider for the given account and testcase type.
	 * HTTP engines on Amazon accounts use a fixed user-data engine; all others
	 * are matched against the available cloud images.
	 */
	public static ICloudMachineLaunchRecipeProvider getBestCloudMachineProviderForTestcaseType(CloudAccountConfiguration account, TestcaseType optimal_load_engine_type)
	{
        ICloudMachineLaunchRecipeProvider recipe_provider;
        // Only HTTP launches on Amazon accounts skip image matching and use the named user-data
        // engine; every other case, including a null type, ranks images by the matcher.
        if (TestcaseType.HTTP.equals(optimal_load_engine_type) && (account instanceof AmazonConfiguration)) {
            AmazonConfiguration aws_account = (AmazonConfiguration) account;
            recipe_provider = CloudMachineLaunchRecipeProviders.createFromCloudMachineLaunchRecipe(UserDataEngines.getUserDataEngine("http-engine-medium", aws_account));
        } else {
            recipe_provider = CloudMachineLaunchRecipeProviders.createFromCloudImageMatcher(new CloudImageMatcher(optimal_load_engine_type));
        }
		return recipe_provider;
	}
    
    /**
     * Double dispatch: the configuration drives the run and calls back into this proxy.
     */
    public EngineAssignmentRuleResult configure(EngineAssignmentConfiguration app_config)
    {
        return app_config.run(this);
    }
}
