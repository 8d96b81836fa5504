package com.aldelix.trainer.model.engines;

import com.aldelix.trainer.controller.engines.EngineConfiguration;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * An object representing an assignment of load engines from cloud regions, manually configured engines and/or the local engine.
 *
 */
public class EngineAssignmentConfiguration implements Serializable {

    /**
     * Construct a new {@link EngineAssignmentConfiguration} from the specified set of engine assignment rules.
     *
     * @param aRules
     *            ordered list of {@link EngineAssignmentRule} instances that will be used by {@link #run} to assign load engines.
     */
    public EngineAssignmentConfiguration(List<EngineAssignmentRule> aRules) {
        // The list is stored without copying, so later changes by the caller change the rules that
        // run.
        _rules = aRules;
    }

    /**
     * Retrieve immutable, ordered list of {@link EngineAssignmentRule} instances set during construction.
     *
     * @return immutable, ordered list of {@link EngineAssignmentRule} instances.
     */
    public List<EngineAssignmentRule> getRules() {
        // This is a read-only view; changes through the constructor's list still show through it.
        return Collections.unmodifiableList(_rules);
    }

    /**
     * Execute this set of assignment rules on the provided {@link EngineConfigurationRequestProxy}.
     *
     * @param aProxy
     *            {@link EngineConfigurationRequestProxy} to be used to configure engines.
     * @return {@link EngineAssignmentRuleResult} describing changes made to load engine configuration.
     */
    EngineAssignmentRuleResult run(EngineConfigurationRequestProxy aProxy) {
        EngineAssignmentRuleResult result = new EngineAssignmentRuleResult();

        // A fresh modifiable list is built on every run, because the rules remove the engines they
        // handle from it.
        List<EngineConfiguration> remaining_engines = createModifiableConfigurationList();
        // Order matters: an engine claimed by an earlier rule is gone from the list before later
        // rules run.
        for(EngineAssignmentRule rule : _rules)
            result.add(rule.applyConfiguration(remaining_engines, aProxy));

        // Whatever no rule removed goes to the proxy, which may count or ignore these engines.
        aProxy.setRemainingEngines(remaining_engines);
        return result;
    }

    /**
     * Check engine assignments and confirm that more than 90% of the assigned engines are enabled.
     *
     * @param aRuleResult
     *            {@link EngineAssignmentRuleResult} from a {@link #run} iteration.
     * @return true if there are no assigned engines or more than 90% of them are enabled; false otherwise or if the results could not be retrieved.
     */
    public boolean validate(EngineAssignmentRuleResult aRuleResult) {
        try {
            double enabled = 0;
            double total = 0;
            // This blocks until every launch and connection future has finished; any failed future
            // makes the call throw.
            List<EngineConfigurationResult> result = aRuleResult.getAllConfigurations().get();
            for(EngineConfigurationResult configuration : result) {
                // Message-only results, such as launch notices, have no engine and are left out of
                // both counts.
                if(configuration.getEngineConfiguration() == null) continue;
                total++;
                if(configuration.getEngineConfiguration().isEnabled()) enabled++;
            }

            // With nothing assigned there is nothing to fail, so it counts as valid.
            if(total <= 0) return true;
            // The ratio must be strictly greater than 0.9: for 10 engines, 9 enabled gives 0.9 and
            // fails, and 10 enabled passes.
            return (enabled / total) > 0.9;
        } catch(InterruptedException e) {
            return false;
        }
        catch(ExecutionException e) {
            return false;
        }
    }

    /**
     * A LinkedList makes removal through the iterator cheap while rules scan and remove engines.
     */
    private List<EngineConfiguration> createModifiableConfigurationList() {
        EngineConfiguration[] configurations = EngineConfigurationManager.INSTANCE.getConfigurations();
        List<EngineConfiguration> engines = new LinkedList<EngineConfiguration>();
        Collections.addAll(engines, configurations);
        return engines;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for(EngineAssignmentRule rule : _rules) {
            builder.append(rule.toString());
            builder.append("\n");
        }
        // The trim drops the newline after the last rule.
        return builder.toString().trim();
    }

    /**
     * Ordered list of {@link EngineAssignmentRule} instances used to construct the configuration assignment.
     */
    private final List<EngineAssignmentRule> _rules;

    private static final long serialVersionUID = 1L;
}
