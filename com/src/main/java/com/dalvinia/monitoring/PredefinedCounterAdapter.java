/*
 * Wraps any CounterDescriptor so it can be used where a PredefinedCounterDescriptor is required.
 * It takes the metric and preferred sample type from the wrapped descriptor and forwards counter
 * creation, Windows paths and the HTTP key to it.
 */
package com.dalvinia.monitoring;

import java.util.List;

class PredefinedCounterAdapter extends PredefinedCounterDescriptor
{
	private final transient CounterDescriptor _descriptor;
	
	public PredefinedCounterAdapter(CounterDescriptor adaptee)
	{
            super(
	        // The descriptor of the metric to measure
	        adaptee.getMetricDefinition(),
	        adaptee.getPreferredDataSampleType());
		
	    _descriptor = adaptee;
	}
	
	@Override
    public DataCounter createPreferredCounterFor(SystemPerformanceMonitorImp impl)
            throws PerformanceMonitorException {
		return _descriptor.createPreferredCounterFor(impl);
	}
	
	@Override
	public List<String> getWindowsPaths(SystemPerformanceMonitorImp impl) throws PerformanceMonitorException
	{
		return _descriptor.getWindowsPaths(impl);
	}
	
	@Override
	public String getHttpKey() {
		return _descriptor.getHttpKey();
	}
}
