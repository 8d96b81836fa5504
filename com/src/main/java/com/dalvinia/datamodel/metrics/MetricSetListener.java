package com.dalvinia.datamodel.metrics;

public interface MetricSetListener
  {
  /**
   * Called after a Sample is added to a MetricSet.  This notification is made after any associated caches have been flushed.
   * Call made in a thread managed by the storage service.
   */
  public void sampleAdded(IMetricSet set, ISample sample);
  }
