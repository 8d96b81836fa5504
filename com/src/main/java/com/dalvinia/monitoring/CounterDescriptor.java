/*
 * Describes one metric to collect: its definition, where to read it (Windows counter paths or an
 * HTTP key), its preferred sample type, and how to build a counter for it on a given monitor.
 */
package com.dalvinia.monitoring;

import com.dalvinia.datamodel.metrics.MetricDefinition;

import java.io.Serializable;
import java.util.List;

public interface CounterDescriptor extends Serializable
{
   public MetricDefinition getMetricDefinition();

   public List<String> getWindowsPaths( SystemPerformanceMonitorImp monitor ) throws PerformanceMonitorException;

   public String getHttpKey();

   public DataSampleType getPreferredDataSampleType();
   
   public DataCounter createPreferredCounterFor( SystemPerformanceMonitorImp monitor ) throws PerformanceMonitorException;
}
