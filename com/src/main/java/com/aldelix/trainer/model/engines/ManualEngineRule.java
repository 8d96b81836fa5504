package com.aldelix.trainer.model.engines;

import com.aldelix.trainer.controller.engines.EngineConfiguration;
import com.aldelix.trainer.controller.engines.HostnameTester;
import com.aldelix.trainer.controller.engines.RemoteEngineConfiguration;
import com.dalvinia.net.hostname.HostPort;

import java.util.Collection;
import java.util.Iterator;

/**
 * A rule object that instructs the enabling or disabling of an {@link EngineConfiguration} matching a specific {@link HostPort}, enabling or disabling a matching existing
 * engine or otherwise enabling it as a remote engine.
 * 
 */
public class ManualEngineRule implements EngineAssignmentRule {

    /**
     * Construct a new ManualEngineRule pointing to a remotely located engine process identified by the provided {@link HostPort}.
     * 
     * @param aAddress
     *            {@link HostPort} describing the remote engine (hostname and port, e.g., 10.75.6.21:7800).
     * @param aEnabled
     *            state to set an existing engine matching the provided address, or a newly configured remote engine representing this object if no engine exists.
     * @throws NullPointerException
     *             if aAddress is null.
     */
    public ManualEngineRule(HostPort aAddress, boolean aEnabled) {
        if(aAddress == null) throw new NullPointerException("address");
        _address = aAddress;
        _state = aEnabled;
    }

    public EngineAssignmentRuleResult applyConfiguration(Collection<? extends EngineConfiguration> aConfigurations, EngineConfigurationRequestProxy aProxy) {
        EngineAssignmentRuleResult result = new EngineAssignmentRuleResult();

        // Search all configured engines for an address that matches this rule's requested engine.
        HostnameTester hostname_tester = new HostnameTester(_address);
        for(Iterator<? extends EngineConfiguration> i_iter = aConfigurations.iterator(); i_iter.hasNext();) {
            EngineConfiguration existing = i_iter.next();
            if(existing instanceof RemoteEngineConfiguration) {
                RemoteEngineConfiguration existing_config = (RemoteEngineConfiguration)existing;
                // Only the first matching remote engine is handled; the method returns right after
                // it, so later matches stay for other rules.
                if(hostname_tester.hasMatch(existing_config.getAddress())) {
                    aProxy.setConfigurationState(existing_config, _state);

                    // This configuration is now managed; remove it from the list of
                    // unmanaged configurations and add it to the result collection if its final state is enabled.
                    i_iter.remove();
                    // A disabled match is still taken off the list but is not reported.
                    if(_state) return result.add(existing_config);
                    return result;
                }
            }
        }

        // No hostname match was found.  Allow the request proxy to configure it if an engine is to be enabled.
        if(_state) {
            // The new configuration starts out disabled; enableNewConfiguration is what enables
            // it.
            RemoteEngineConfiguration engine = new RemoteEngineConfiguration(_address, false);
            aProxy.enableNewConfiguration(engine);
            result.add(engine);
        }

        return result;
    }

    /**
     * Retrieve the {@link HostPort} specifying the address of the target load engine this rule will enable or disable.
     * 
     * @return {@link HostPort} specifying the address of the target load engine this rule will enable or disable.
     */
    public HostPort getAddress() {
        return _address;
    }

    /**
     * Retrieve the state this load engine rule will apply.
     * 
     * @return true if this rule will enable the target load engine.
     */
    public boolean getEnabled() {
        return _state;
    }

    @Override
    public String toString() {
        if(_state) {
            return "If possible, use the load engine at " + _address.toString();
        }
        else {
            return "If possible, do not use the load engine at " + _address.toString();
        }
    }

    /**
     * Targeted {@link HostPort}.
     * 
     * @readonly
     */
    private final HostPort _address;

    /**
     * Assigned state to which to set the targeted load engine.
     */
    private final boolean _state;

    private static final long serialVersionUID = 2L;

}
