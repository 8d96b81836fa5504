/*
 * Callback for the outcome of a monitor's collection: one method for each successful collection
 * and one for each failure, with its exception.
 */
package com.dalvinia.monitoring;

public interface DataCollectionListener
{
   public void performanceDataCollected( ISystemPerformanceMonitor monitor );

   public void performanceDataCollectionFailed( ISystemPerformanceMonitor monitor, PerformanceMonitorException failure );
}
