package com.dalvinia.agent;

import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.monitoring.CounterDescriptor;
import com.dalvinia.monitoring.ISystemPerformanceMonitor;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.util.Duration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Use a MonitorConfiguration to initialize or reset an ISystemPerformanceMonitor.
 * Configurations should be serialized.  So limit what you put in this.  Don't add
 * object references using RMI export.
 */
public class MonitorConfiguration implements Serializable
{
	/**
	 * Construct a new configuration that enables no counters
	 * @param hostname - name of the host system
	 */
	public MonitorConfiguration(String hostname)
	{
		// This constructor leaves the sample id at 0, and the counter list starts empty.
		_hostname = hostname;
		setSamplingInterval(SystemProperties.getInstance().getTestStatsSamplePeriod());
	}

	/**
	 * Construct a configuration matching the current monitor state.
	 * @param hostname - name of the host system
	 * @param monitor - the source to recreate.
	 */
	public MonitorConfiguration(String hostname, ISystemPerformanceMonitor monitor)
	{
		_hostname = hostname;
		// The active counters are loaded into our own list before definitions are built, since
		// configureDefinitions reads both that list and the returned sample id.
		_sample_id = monitor.loadActiveCounters(getCounters());
		configureDefinitions();
		setSamplingInterval(monitor.getSampleCollectionInterval());
	}

	/**
	 * Applies the configured sampling interval and active counter set to the supplied monitor
	 * @param monitor - the target monitor
	 * @return the value returned by the monitor when setting the active counters
	 * @throws PerformanceMonitorException
	 */
	public int applyTo(ISystemPerformanceMonitor monitor) throws PerformanceMonitorException
	{
		// update the monitor's configuration with our data.
		monitor.setSampleCollectionInterval(getSamplingInterval());
		// The interval is set before the counters; the returned count is passed back unchanged to
		// the caller.
		final int enabled_count = monitor.setActiveCounters(getCounters(), willSuppressUnsupportedCounters());
		return enabled_count;
	}

	public void setSamplingInterval(Duration sampling_interval)
	{
		// The interval must never be null, because applyTo passes it straight to the monitor.
		if(sampling_interval == null)
			throw new NullPointerException();
		this._sampling_interval = sampling_interval;
	}

	/**
	 * Get the list of counters into which new counter definitions are placed.
	 * @return list
	 */
	public List<CounterDescriptor> getCounters() {
		return _counters;
	}

	/**
	 * Change the way we treat unsupported counters.
	 * @param suppress_unsupported_counters - set true to ignore requests for counters that are not supported on this platform.
	 */
	public void suppressUnsupportedCounters(boolean suppress_unsupported_counters) {
		_suppress_unsupported_counters = suppress_unsupported_counters;
	}

	public boolean willSuppressUnsupportedCounters() {
		return _suppress_unsupported_counters;
	}

	void configureDefinitions() {
		_definitions = new MetricSetDefinition(_sample_id);
		for(CounterDescriptor counter : _counters ) {
			_definitions.addDefinition(counter.getMetricDefinition());
		}
	}

	/**
	 * Get the metric definitions that apply to this configuration.
	 * @return metric definitions.
	 */
	public MetricSetDefinition getDefinitions() {
		// Created lazily because the single-hostname constructor never builds definitions; later
		// additions to the counter list are not reflected once built.
		if( _definitions == null ) {
			configureDefinitions();
		}
		return _definitions;
	}

	/**
	 * Get the host name associated with this configuration
	 * @return host name (does not change case)
	 */
	public String getHostName() { return _hostname; }

	/**
	 * Return the requested sampling interval
	 * @return the sampling interval.
	 */
	public Duration getSamplingInterval() {
		return _sampling_interval;
	}

	/**
	 * If this configuration was constructed from a monitor, return the
	 * sample identifier obtained from it.
	 * @return the sample id assigned when this configuration was created.
	 */
	public int getSampleId() {
		return _sample_id;
	}

	/**
	 * Unsupported counters are ignored unless a caller turns this off.
	 */
	private boolean _suppress_unsupported_counters = true;
	private final List<CounterDescriptor> _counters = new ArrayList<CounterDescriptor>();
	private MetricSetDefinition _definitions = null;

	private String _hostname;

	private Duration _sampling_interval;
	private int _sample_id;

	private static final long serialVersionUID = 1711098876551163078L;

}
