/*
 * Describes a metric whose counter is a new OscillatingCounter, created for whichever monitor
 * implementation requests it.
 */
package com.dalvinia.monitoring;

import com.dalvinia.datamodel.metrics.MetricDefinition;

public class OscillatingCounterDescriptor
    extends BaseCounterDescriptor
{

    /**
     * Self-referencing counter creator.
     */
    public OscillatingCounterDescriptor(MetricDefinition metric) {
        super(metric);
    }

    @Override
    public DataCounter createPreferredCounterFor(SystemPerformanceMonitorImp impl)
            throws PerformanceMonitorException {
        return new OscillatingCounter(impl, this);
    }

    private static final long serialVersionUID = -5428604413465098567L;

    /**
     * DOUBLE_TYPE keeps the fractional cosine output that OscillatingCounter produces.
     */
    @Override
    public DataSampleType getPreferredDataSampleType() {
        return DataSampleType.DOUBLE_TYPE;
    }

}
