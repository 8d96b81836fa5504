/*
 * Computes a failure ratio for the target from two other metrics, summing successes and failures
 * over all samples and dividing the failures by the combined total.
 */
package com.dalvinia.datamodel.metrics.merging;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

public class FailureRateMerger implements MetricMerger
{
   public FailureRateMerger(MetricDefinition success_metric, MetricDefinition failure_metric)
   {
      this._success_metric = success_metric;
      this._failure_metric = failure_metric;
   }

   @Override
   public void mergeMetric(
      int metricIndex,
      ISample[] samples,
      ISample target,
      MetricSetDefinition definition)
   {
      // Both indices are looked up in the given set definition on every merge.
      int success_index = definition.findDefinitionIndex(this._success_metric);
      int failure_index = definition.findDefinitionIndex(this._failure_metric);

      long success = 0L;
      long failure = 0L;

      for(ISample sample : samples)
      {
         Object metric = sample.getMetric(success_index);

         if(metric != null)
         {
            success += ((Number)metric).longValue();
         }

         metric = sample.getMetric(failure_index);

         if(metric != null)
         {
            failure += ((Number)metric).longValue();
         }
      }

      // The long sum becomes a float, so the stored value is a Float; 3 successes and 1 failure
      // give 1 / 4.0 = 0.25.
      float total = success + failure;

      // When both totals are zero the target is not set.
      if(total > 0)
      {
         target.setMetric(metricIndex, failure / total);
      }
   }

   private MetricDefinition _success_metric;
   private MetricDefinition _failure_metric;
}
