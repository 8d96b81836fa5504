package com.aldelix.trainer.model.engines;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.aldelix.trainer.controller.engines.CloudAccountConfigurationMap;
import com.aldelix.trainer.controller.engines.CloudDatacenter;
import com.aldelix.trainer.controller.engines.EngineConfiguration;
import com.aldelix.trainer.controller.engines.LocalEngineConfiguration;
import com.aldelix.trainer.model.LoadProfile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Not thread safe.
 * 
 * 
 */
public class EngineAssignmentSimulator extends AbstractEngineConfigurationRequestProxy {

    public EngineAssignmentSimulator(LoadProfile aTest) {
        super(aTest);
    }

    /**
     * The new engine is not really configured here; it only adds to the enabled count.
     */
    @Override
    public void enableNewConfiguration(EngineConfiguration aNewConfiguration) {
        // Count the newly configured engine as enabled.
        _existing_engines_enabled++;
    }

    @Override
    public void setConfigurationState(EngineConfiguration aConfiguration, boolean aState) {
        // A disable request does not lower the count, because the count only tracks engines that
        // get enabled.
        if(aState) _existing_engines_enabled++;
        // The last state set for the local engine wins, whether it is true or false.
        if(aConfiguration instanceof LocalEngineConfiguration) _local_engine_state = aState;
    }

    @Override
    public ListenableFuture<List<EngineConfigurationResult>> launchNewEngines(CloudDatacenter aDatacenter, int aEngineCount) {
        // Mark the appropriate number of new cloud engines as issued
        // to this datacenter.
        _cloud_engines_launched += aEngineCount;
        // Further configuration is flagged when engines are asked for in a datacenter that has no
        // configured account; a zero count never sets the flag.
        if(aEngineCount > 0) _is_further_config_required |= getCloudAccountMap().getFirstConfiguration(aDatacenter) == null;
        // A message result is returned instead of engines, so validate leaves simulated launches
        // out of its ratio.
        return Futures.immediateFuture(Collections.singletonList(new EngineConfigurationResult("Launched " + aEngineCount + " mock engines in " + aDatacenter)));
    }

    @Override
    public void setRemainingEngines(Collection<EngineConfiguration> aRemainingConfigurations) {
        // The collection is copied, so the rules' working list can change afterwards without
        // touching these results.
        _remaining_engines = new ArrayList<EngineConfiguration>(aRemainingConfigurations);
        for(EngineConfiguration engine : _remaining_engines) {
            // Engines no rule claimed still count if they are already enabled.
            if(engine.isEnabled()) ++_existing_engines_enabled;
            if(engine instanceof LocalEngineConfiguration) _local_engine_state = engine.isEnabled();
        }
    }

    /**
     * Retrieve unmodifiable {@link EngineConfiguration} instances remaining after {@link #configure} was called.
     * 
     * @return {@link List} of {@link EngineConfiguration} instances remaining after {@link #configure} was called.
     */
    public List<EngineConfiguration> getResidualEngines() {
        // This is null until configure runs and reaches setRemainingEngines.
        if(_remaining_engines == null) throw new IllegalStateException("simulation incomplete");
        return Collections.unmodifiableList(_remaining_engines);
    }

    /**
     * Count the total number of enabled engines used (after {@link #configure} is called) including existing engines enabled, the local engine, and any
     * cloud engines expected to be enabled.
     * 
     * @return total number of expected enabled engines.
     */
    public int getTotalEngines() {
        return _existing_engines_enabled + _cloud_engines_launched;
    }

    /**
     * Retrieve the number of new cloud engines that will be launched.
     * 
     * @return number of new cloud engines that will be launched.
     */
    public int getNewCloudEngines() {
        return _cloud_engines_launched;
    }

    /**
     * Retrieve number of existing engines that will be enabled.
     * 
     * @return number of existing engines that will be enabled.
     */
    public int getExistingEnginesEnabled() {
        return _existing_engines_enabled;
    }

    /**
     * Get whether the local load engine will be enabled.
     * 
     * @return whether the local load engine will be enabled.
     */
    public boolean getLocalEngineEnabled() {
        return _local_engine_state;
    }

    public boolean isFurtherConfigurationRequired() {
        return _is_further_config_required;
    }

    /**
     * Accounts are loaded on first use only, so a simulation that launches no engines never reads
     * them.
     */
    private CloudAccountConfigurationMap getCloudAccountMap() {
        if(_cloud_account_map == null) _cloud_account_map = CloudAccountConfigurationMap.loadConfiguredAccounts();
        return _cloud_account_map;
    }

    @Override
    public EngineAssignmentRuleResult configure(EngineAssignmentConfiguration aConfiguration) {
        EngineAssignmentRuleResult result = super.configure(aConfiguration);

        // If no other engines are enabled, enable the local engine state.
        if(getTotalEngines() == 0) {
            // Going through setConfigurationState also adds one to the enabled count, so
            // getTotalEngines becomes 1.
            setConfigurationState(LocalEngineConfiguration.INSTANCE, true);
            result.add(LocalEngineConfiguration.INSTANCE);
        }

        return result;
    }

    private boolean _is_further_config_required = false;

    /**
     * State of the local engine.
     */
    private boolean _local_engine_state;

    /**
     * Total number of existing engines enabled by method call.
     */
    private int _existing_engines_enabled;

    /**
     * Total number of new cloud engines launched by method call.
     */
    private int _cloud_engines_launched;

    private CloudAccountConfigurationMap _cloud_account_map = null;

    private List<EngineConfiguration> _remaining_engines;

}
