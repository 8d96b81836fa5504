/*
 * Merges a metric by keeping the smallest non-null value across samples, or the largest when the
 * flag is set, using the values' natural ordering.
 */
package com.dalvinia.datamodel.metrics.merging;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

import java.util.Arrays;

public class ComparisonMerger<T extends Comparable<? super T>> implements MetricMerger
{
   protected ComparisonMerger(boolean useMaximum)
   {
      this._use_maximum = useMaximum;
   }

   @Override
   public void mergeMetric(
      int metricIndex,
      ISample[] samples,
      ISample target,
      MetricSetDefinition definition)
   {
      target.setMetric(metricIndex, findLimit(metricIndex, Arrays.asList(samples)));
   }

   public T findLimit(int metricIndex, Iterable<ISample> samples)
   {
      T max = null;

      for(ISample sample : samples)
      {
         @SuppressWarnings("unchecked")
         T metric = (T)sample.getMetric(metricIndex);

         // XOR inverts the less-than test when seeking the maximum, so equal values also replace
         // it and the last of several equal maxima is kept; with no non-null value the result is
         // null.
         if((metric != null) && (
               (max == null) || (metric.compareTo(max) < 0) ^ this._use_maximum))
         {
            max = metric;
         }
      }

      return max;
   }

   private final boolean _use_maximum;

   public static final MetricMerger MINIMUM_MERGER = new ComparisonMerger<>(false);
   public static final MetricMerger MAXIMUM_MERGER = new ComparisonMerger<>(true);
}
