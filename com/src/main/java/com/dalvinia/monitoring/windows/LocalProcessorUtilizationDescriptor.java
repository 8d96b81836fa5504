/*
 * Describes the predefined CPU-percent metric, stored as an integer sample. For a monitor of the
 * local Windows machine it supplies the idle-time based counter. For any other monitor it returns
 * null.
 */
package com.dalvinia.monitoring.windows;

import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.monitoring.DataCounter;
import com.dalvinia.monitoring.DataSampleType;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.PredefinedCounterDescriptor;
import com.dalvinia.monitoring.SystemPerformanceMonitorImp;

class LocalProcessorUtilizationDescriptor extends PredefinedCounterDescriptor
{
    private static final long serialVersionUID = -2322113028033256108L;

    LocalProcessorUtilizationDescriptor()
    {
        super(PredefinedMetricDefinition.CPU_PCT, DataSampleType.INT_TYPE);
    }

    public DataCounter createPreferredCounterFor(SystemPerformanceMonitorImp imp) throws PerformanceMonitorException
    {
        // A null PDH host name means the monitor watches the local machine, which is the only case
        // where local idle time applies.
        if ( (imp instanceof WindowsMonitorImp)
        && (((WindowsMonitorImp)imp).getPdhHostName() == null) )
        {
            return new LocalProcessorUtilizationCounter(imp, this);
            
        }
        
        // fallback to PDH:
        return null;
    }
}
