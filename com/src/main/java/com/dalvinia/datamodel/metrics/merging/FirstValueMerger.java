/*
 * Merges a metric by copying the first sample's value, null included, to the target; an empty
 * samples array throws ArrayIndexOutOfBoundsException.
 */
package com.dalvinia.datamodel.metrics.merging;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

public class FirstValueMerger implements MetricMerger
{
   @Override
   public void mergeMetric(
      int metricIndex,
      ISample[] samples,
      ISample target,
      MetricSetDefinition definition)
   {
      target.setMetric(metricIndex, samples[0].getMetric(metricIndex));
   }

   public static final MetricMerger INSTANCE = new FirstValueMerger();
}
