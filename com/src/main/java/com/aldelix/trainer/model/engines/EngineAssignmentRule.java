package com.aldelix.trainer.model.engines;

import com.aldelix.trainer.controller.engines.EngineConfiguration;

import java.io.Serializable;
import java.util.Collection;

/**
 * One rule of an {@link EngineAssignmentConfiguration}: decides which load engines a test uses.
 */
public interface EngineAssignmentRule extends Serializable {

    /**
     * Applies the rule through the proxy. The rule removes from the collection the engines it
     * has dealt with, so later rules don't see them.
     *
     * @param aConfigurations
     *            the engines not yet dealt with by an earlier rule.
     * @param aProxy
     *            carries out (or simulates) the rule's requests.
     * @return the engines the rule assigned and the launches it started.
     */
    EngineAssignmentRuleResult applyConfiguration(Collection<? extends EngineConfiguration> aConfigurations, EngineConfigurationRequestProxy aProxy);
}
