package com.dalvinia.datamodel.metrics.loadtest;

import com.dalvinia.datamodel.metrics.CompositeMetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * A "metric definition" for specifying the defined metrics for all servers
 * in a loadtest in the form of a list of individual, specific
 * {@link ServerMetricDefinition}s
 * 
 * @see ServerMetricDefinition
 */
public class AllServersMetricDefinition
	extends CompositeMetricSetDefinition
{
	/**
	 * Constructor
	 * 
	 * @param id the unique identifier for this property
	 */
	public AllServersMetricDefinition(int id)
	{
		super(id);
	}
	
	@Override
	public List<? extends ServerMetricDefinition> getSubsets()
	{
		return this._subsets;
	}
	
	/**
	 * Determines how many servers are in this loadtest definition
	 * 
	 * @return how many servers are in this loadtest definition.
	 */
	public int getNumberServers()
	{
		return this._subsets.size();
	}

	/**
	 * Determines how many servers are being advanced-monitored in
	 * this loadtest definition
	 * 
	 * @return how many servers are being advanced-monitored in
	 * this loadtest definition
	 */
	public int getNumberAdvancedServers()
	{
		int retval = 0;
		
		for (ServerMetricDefinition definition : _subsets) {
			// Only servers whose monitor type requires a license are counted as advanced.
			if (definition.serverMonitorType().requiresLicense()) {
				retval++;
			}
		}
		
		return retval;
	}

	/**
	 * Returns a list of all {@link ServerMetricDefinition}s in
	 * this {@link AllServersMetricDefinition}
	 * 
	 * @return a list of all {@link ServerMetricDefinition}s in
	 * this {@link AllServersMetricDefinition}
	 */
	public List<ServerMetricDefinition> getServerMetricDefinitions()
	{
		// This returns the live, modifiable list, so callers can change the set of servers
		// directly.
		return this._subsets;
	}
	
	/**
	 * Returns <code>true</code> if the given metric definition
	 * is recorded by any of the servers being monitored in this
	 * test
	 * 
	 * @param metricDefinition the metric to check for
	 * @return <code>true</code> if (and only if) the given metric definition
	 * is recorded by any of the servers being monitored in this
	 * test
	 */
	public boolean isAnyServerMonitoredMetric(MetricDefinition metricDefinition)
	{
		for (ServerMetricDefinition svr_definition : this._subsets) {
			// A non-negative index means this server defines the metric. The loop stops at the
			// first match, and an empty server list returns false.
			if (svr_definition.findDefinitionIndex(metricDefinition) >= 0) {
				return true;
			}
		}
		return false;
	}
	
	protected ArrayList<ServerMetricDefinition>					_subsets = new ArrayList<ServerMetricDefinition>();
	
	private static final long serialVersionUID = 1840008126644655692L;
}
