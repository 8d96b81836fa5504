/*
 * Reuses existing cloud engines in one datacenter and requests new ones to cover any shortfall.
 * applyConfiguration walks the shared configuration collection and removes every cloud
 * configuration belonging to its datacenter, so later rules never see them. It enables up to the
 * requested count of still-running engines whose type matches the transaction's optimal type, and
 * disables the rest. It then asks the transaction to launch the remainder.
 */
package com.aldelix.trainer.model.engines;

import com.aldelix.trainer.controller.engines.CloudDatacenter;
import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;
import com.aldelix.trainer.controller.engines.EngineConfiguration;
import com.dalvinia.trainer.model.TestcaseType;

import java.util.Collection;
import java.util.Iterator;

public class CloudEngineAssignmentRule implements EngineAssignmentRule
{
	private final CloudDatacenter _datacenter;
	private final int _num_engines;
    private final boolean _enabled;
    private static final long serialVersionUID = 7899949033649644260L;
	
	/**
     * This invocation ensures that the specified number
	 * of engines from the given datacenter is enabled.
	 * @param datacenter The datacenter of interest.
	 * @param numEngines How many engines should be enabled?
     * @param enabled Whether or not to create the engines.
	 * @throws NullPointerException If the datacenter is null.
	 * @throws IllegalArgumentException If numEngines &lt; 0.
	 */
	public CloudEngineAssignmentRule(CloudDatacenter datacenter, int numEngines, boolean enabled)
	{
		if (datacenter == null) throw new NullPointerException("datacenter");
		_datacenter = datacenter;
		
		// Zero is allowed; with zero engines the rule only disables every matching engine in the
		// datacenter.
		if (numEngines < 0) throw new IllegalArgumentException("negative engine count: " + numEngines);
		_num_engines = numEngines;
        _enabled = enabled;
	}
	
	@Override
	public EngineAssignmentRuleResult applyConfiguration(
			Collection<? extends EngineConfiguration> all_engine_configs, 
            EngineConfigurationRequestProxy transaction)
	{
		EngineAssignmentRuleResult result = new EngineAssignmentRuleResult();
        // A disabled rule behaves like a count of zero: all matching engines are switched off and
        // nothing is launched.
        int engines = _enabled ? _num_engines : 0;
		
		for (Iterator<? extends EngineConfiguration> config_iter = all_engine_configs.iterator(); config_iter.hasNext(); ) {
			EngineConfiguration config = config_iter.next();
			
			if (!(config instanceof CloudEngineConfiguration)) continue;
			CloudEngineConfiguration cec = (CloudEngineConfiguration) config;
			if (!_datacenter.equals(cec.getAccount().getDatacenter())) continue;
			// Removal happens before the finished check, so finished engines in this datacenter
			// are also claimed by this rule and hidden from later rules.
			config_iter.remove();
			// Finished engines are left untouched: their state is not set and they do not count
			// toward the requested number.
			if (cec.isFinishedRunning()) continue;
			
			boolean use = engines > 0;
            TestcaseType expected_type = transaction.getOptimalTypeForEngineLaunch();
            // A null optimal type means any engine type is acceptable; otherwise an engine of
            // another type is disabled even if slots remain.
            if (expected_type != null) {
                use &= expected_type.equals(config.getOptimalTestcaseExecutionType());
            }
			transaction.setConfigurationState(config, use);
			
			if (use) {
				result.add(config);
				engines--;
			}
		}
		
		// For example, with 3 engines requested and 2 matching running engines found, engines ends
		// at 1 and one new engine is launched; the pending future joins the result beside the
		// reused configurations.
		if (engines > 0) {
			result.add(transaction.launchNewEngines(_datacenter, engines));
		}
		
		return result;
	}
	
	public CloudDatacenter getDatacenter()
	{
		return _datacenter;
	}
	
	public int getNumberEngines()
	{
		return _num_engines;
	}
    
    public boolean getEnabled()
    {
        return _enabled;
    }

    @Override
    public String toString()
    {
        return "Try to use " + _num_engines + " load engine(s) in " + _datacenter.toString();
    }
}
