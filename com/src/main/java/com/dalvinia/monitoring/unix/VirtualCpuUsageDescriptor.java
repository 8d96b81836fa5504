/*
 * Describes the virtual CPU usage metric as an integer-typed predefined counter. When asked for a
 * counter by a Linux monitor implementation, it creates a VirtualCpuUsageCounter configured with
 * the stored CPU-count counter and scaling; any other monitor gets the superclass's default
 * counter.
 */
package com.dalvinia.monitoring.unix;

import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.monitoring.DataCounter;
import com.dalvinia.monitoring.DataSampleType;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.PredefinedCounterDescriptor;
import com.dalvinia.monitoring.SystemPerformanceMonitorImp;

class VirtualCpuUsageDescriptor extends PredefinedCounterDescriptor {

	//--------------------------------------------------------------------------

    public VirtualCpuUsageDescriptor(PredefinedMetricDefinition definition, LinuxRawCounter raw, int scale) {
    	super(definition, DataSampleType.INT_TYPE);
    	
    	_cpu_count         = raw;
    	_cpu_count_scaling = scale;
    }

	//--------------------------------------------------------------------------
    
	@Override
	public DataCounter createPreferredCounterFor(SystemPerformanceMonitorImp monitor) throws PerformanceMonitorException {
	    if ((monitor instanceof LinuxPerformanceMonitorImp) == false) {
	        // Non-Linux monitors cannot supply the raw counters this metric needs, so the
	        // superclass's counter is used instead.
	        return super.createPreferredCounterFor(monitor);
	    }
	    
	    LinuxPerformanceMonitorImp mon = (LinuxPerformanceMonitorImp) monitor;
	    return new VirtualCpuUsageCounter(mon, this, _cpu_count, _cpu_count_scaling);
	}

	//--------------------------------------------------------------------------
    
    private final transient LinuxRawCounter _cpu_count;
    private final transient int             _cpu_count_scaling;
    

    private static final long serialVersionUID = -8299590719248741078L;

}
