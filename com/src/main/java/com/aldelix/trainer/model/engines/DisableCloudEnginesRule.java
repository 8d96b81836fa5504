/*
 * Disables each cloud engine configuration still in the shared list through the proxy and removes
 * it, so those engines are not handed to the proxy's setRemainingEngines step.
 */
package com.aldelix.trainer.model.engines;

import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;
import com.aldelix.trainer.controller.engines.EngineConfiguration;

import java.util.Collection;
import java.util.Iterator;

/**
 * An {@link EngineAssignmentRule} implementation that disables any cloud engines not otherwise accounted for.
 *
 */
public enum DisableCloudEnginesRule implements EngineAssignmentRule {

    INSTANCE;

    public EngineAssignmentRuleResult applyConfiguration(Collection<? extends EngineConfiguration> aConfigurations, EngineConfigurationRequestProxy aProxy) {
        for(Iterator<? extends EngineConfiguration> i_iter = aConfigurations.iterator(); i_iter.hasNext(); ) {
            EngineConfiguration engine = i_iter.next();
            if(engine instanceof CloudEngineConfiguration) {
                aProxy.setConfigurationState(engine, false);
                // Removing through the iterator avoids a ConcurrentModificationException and needs
                // a modifiable collection, such as the LinkedList that run passes in.
                i_iter.remove();
            }
        }
        // Empty result, since disabled engines add nothing to the enabled set.
        return new EngineAssignmentRuleResult();
    }

    public String toString() {
        return "Disconnect from any cloud engines not otherwise accounted for.";
    }

}
