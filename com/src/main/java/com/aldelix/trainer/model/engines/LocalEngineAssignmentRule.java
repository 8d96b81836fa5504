package com.aldelix.trainer.model.engines;

import com.aldelix.trainer.controller.engines.EngineConfiguration;
import com.aldelix.trainer.controller.engines.LocalEngineConfiguration;

import java.util.Collection;

/**
 * An {@link EngineAssignmentRule} implementation that enables or disables an engine on the localhost.
 *
 */
public class LocalEngineAssignmentRule implements EngineAssignmentRule {

    /**
     * Construct a new {@link LocalEngineAssignmentRule} with the provided boolean target state.
     * 
     * @param aEnabled
     *            true if this rule will enable the local engine.
     */
    public LocalEngineAssignmentRule(boolean aEnabled) {
        _enabled = aEnabled;
    }

    /**
     * Retrieve the target state this rule will apply.
     * 
     * @return true if this rule will enable the local engine.
     */
    public boolean getEnabled() {
        return _enabled;
    }

    public EngineAssignmentRuleResult applyConfiguration(Collection<? extends EngineConfiguration> aConfigurations, EngineConfigurationRequestProxy aProxy) {
        // If remove succeeds, the local engine is already known and is only switched to the target
        // state.
        if(aConfigurations.remove(LocalEngineConfiguration.INSTANCE)) {
            aProxy.setConfigurationState(LocalEngineConfiguration.INSTANCE, _enabled);
        }
        else {
            // When the local engine is not in the list and the rule disables it, nothing is done.
            if(_enabled) aProxy.enableNewConfiguration(LocalEngineConfiguration.INSTANCE);
        }

        // Only an enabled local engine shows up in the result, so a disabling rule adds nothing to
        // validation counts.
        if(_enabled) return new EngineAssignmentRuleResult().add(LocalEngineConfiguration.INSTANCE);
        return new EngineAssignmentRuleResult();
    }

    @Override
    public String toString() {
        if(_enabled) {
            return "Use the local engine.";
        }
        else {
            return "Do not use the local engine.";
        }
    }

    /**
     * Indicates whether this rule will enable the local engine,
     * 
     * @readonly
     */
    private final boolean _enabled;

    private static final long serialVersionUID = 1L;

}
