/*
 * Merges a metric by copying the last sample's value, null included, to the target; an empty
 * samples array throws ArrayIndexOutOfBoundsException.
 */
package com.dalvinia.datamodel.metrics.merging;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

public class LastValueMerger implements MetricMerger
{
   @Override
   public void mergeMetric(
      int metricIndex,
      ISample[] samples,
      ISample target,
      MetricSetDefinition definition)
   {
      target.setMetric(metricIndex, samples[samples.length - 1].getMetric(metricIndex));
   }

   public static final MetricMerger INSTANCE = new LastValueMerger();
}
