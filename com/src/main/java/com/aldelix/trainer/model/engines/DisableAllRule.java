/*
 * Assignment rule that disables every remaining engine configuration and claims all of them, so
 * later rules see none. It never requests new engines.
 */
package com.aldelix.trainer.model.engines;

import com.aldelix.trainer.controller.engines.EngineConfiguration;

import java.util.Collection;

public enum DisableAllRule implements EngineAssignmentRule
{
	INSTANCE;
	
	@Override
	public EngineAssignmentRuleResult applyConfiguration(
			Collection<? extends EngineConfiguration> all_engine_configs, 
            EngineConfigurationRequestProxy transaction)
	{
		for (EngineConfiguration engine_config : all_engine_configs) {
			transaction.setConfigurationState(engine_config, false);
		}
		// Clearing the shared collection is what hides the configurations from any following
		// rules.
		all_engine_configs.clear();
		return new EngineAssignmentRuleResult();
	}

    public String toString()
    {
        return "Disconnect from all load engines.";
    }
}
