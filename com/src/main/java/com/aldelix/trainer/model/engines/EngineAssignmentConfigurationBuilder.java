package com.aldelix.trainer.model.engines;

import java.util.ArrayList;
import java.util.List;

/**
 * A utility object designed to simplify the construction of {@link EngineAssignmentConfiguration} instances.
 *
 */
public class EngineAssignmentConfigurationBuilder {

    /**
     * Adds the provided {@link ManualEngineRule} as a rule for the {@link EngineAssignmentConfiguration} being constructed.
     *
     * @param aRule
     *            {@link ManualEngineRule} to be added.
     * @throws NullPointerException
     *             if aRule is null.
     */
    public void addRule(ManualEngineRule aRule) {
        // The check runs at add time, so build() never puts a null rule into the list.
        if(aRule == null) throw new NullPointerException("rule");
        _manual_rules.add(aRule);
    }

    /**
     * Adds the provided {@link CloudEngineAssignmentRule} as a rule for the {@link EngineAssignmentConfiguration} being constructed.
     *
     * @param aRule
     *            {@link CloudEngineAssignmentRule} to be added.
     * @throws NullPointerException
     *             if aRule is null.
     */
    public void addRule(CloudEngineAssignmentRule aRule) {
        if(aRule == null) throw new NullPointerException("rule");
        _cloud_rules.add(aRule);
    }

    /**
     * Set whether the local engine will be set to an enabled state when the {@link EngineAssignmentConfiguration} being constructed is applied.
     *
     * @param aEnabled
     *            true if the local engine will be set to an enabled state.
     */
    public void setLocalEngineEnabled(boolean aEnabled) {
        _enable_local = aEnabled;
    }

    /**
     * Set whether all remote engines except those explicitly instructed otherwise by a ManualEngineRule or CloudEngineAssignmentRule should be disabled.
     *
     * @param aSet
     *            true if the resulting {@link EngineAssignmentConfiguration} should disable all remote engines not handled by a rule; otherwise only cloud engines are
     *            disabled.
     */
    public void setDisableOtherEngines(boolean aSet) {
        _disable_others = aSet;
    }

    /**
     * Construct an {@link EngineAssignmentConfiguration} with all rules added by {@link #addRule} and the given state from {@link #setLocalEngineEnabled}.
     *
     * @return an {@link EngineAssignmentConfiguration} constructed from this {@link EngineAssignmentConfigurationBuilder}.
     */
    public EngineAssignmentConfiguration build() {
        // Manual rules go first so they claim the hosts they name before cloud rules run.
        List<EngineAssignmentRule> rules = new ArrayList<EngineAssignmentRule>(_manual_rules.size() + _cloud_rules.size() + 2);
        rules.addAll(_manual_rules);
        rules.addAll(_cloud_rules);

        // If setLocalEngineEnabled was never called, no local rule is added and the local engine
        // is left to the final rule.
        if(_enable_local != null) rules.add(new LocalEngineAssignmentRule(_enable_local));
        // A disable rule always comes last, so it only touches engines no earlier rule claimed.
        if(_disable_others) rules.add(DisableAllRule.INSTANCE);
        else rules.add(DisableCloudEnginesRule.INSTANCE);
        return new EngineAssignmentConfiguration(rules);
    }

    /**
     * List of rules set through {@link #addRule(ManualEngineRule)}.
     */
    private final List<ManualEngineRule> _manual_rules = new ArrayList<ManualEngineRule>();

    /**
     * List of rules set through {@link #addRule(CloudEngineAssignmentRule)}.
     */
    private final List<CloudEngineAssignmentRule> _cloud_rules = new ArrayList<CloudEngineAssignmentRule>();

    /**
     * State of the local engine that will be set by the assignment configuration or null if there are no {@link LocalEngineAssignmentRule} instances in this collection.
     */
    private Boolean _enable_local = null;

    /**
     * True if unspecified remote engines should be disabled.
     */
    private boolean _disable_others;

}
