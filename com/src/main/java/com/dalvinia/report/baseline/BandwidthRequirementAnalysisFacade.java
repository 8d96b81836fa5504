/*
 * Wraps a metric set so the report can read the lowest and highest BANDWIDTH_OUT values across its
 * samples, using the minimum and maximum helpers inherited from MetricSetAnalysisFacade.
 */
package com.dalvinia.report.baseline;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.MetricSetAnalysisFacade;

/**
 * Minimum and maximum bandwidth from a metric set. 
 */
public class BandwidthRequirementAnalysisFacade extends MetricSetAnalysisFacade
{
    public BandwidthRequirementAnalysisFacade(MetricSetDefinition def,  IMetricSet metric_set)
    {
        super(def, metric_set); 
    }
    
    public long getMinimumBandwidth()
    {
        // The computed number is narrowed to long with longValue.
        return computeMetricMinimum(PredefinedMetricDefinition.BANDWIDTH_OUT).longValue();    
    }
    
    public long getMaximumBandwidth()
    {
        return computeMetricMaximum(PredefinedMetricDefinition.BANDWIDTH_OUT).longValue();    
    }
    
}
