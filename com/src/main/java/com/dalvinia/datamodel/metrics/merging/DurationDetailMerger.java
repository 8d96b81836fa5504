/*
 * Combines DurationDetailMetric values from all samples into one metric. Each timestamp and
 * duration pair is copied into a holder, the holders are sorted by timestamp, and a
 * DurationDetailBuilder receives them in that order to build the metric that is set on the target.
 */
package com.dalvinia.datamodel.metrics.merging;

import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.DurationDetailMetric;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.collection.DurationDetailBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DurationDetailMerger implements MetricMerger
{
   @Override
   public void mergeMetric(
      int metricIndex,
      ISample[] samples,
      ISample target,
      MetricSetDefinition definition)
   {
      // Every entry is kept; pages that ended at the same offset each count once.
      List<DurationHolder> details = new ArrayList<DurationHolder>();

      for(ISample sample : samples)
      {
         Object metric = sample.getMetric(metricIndex);

         if(metric != null)
         {
            // Values of another type are logged and skipped, so the merge still completes from the
            // remaining samples.
            if(!(metric instanceof DurationDetailMetric))
            {
               Debug.log.out(
                  "DurationDetailMerger.mergeMetric() - unexpected data type: " +
                  metric.getClass().getName());
            }
            else
            {
               DurationDetailMetric duration = (DurationDetailMetric)metric;

               for(int x = 0; x < duration.getNumberDetails(); x++)
               {
                  // Each sample contributes getNumberDetails() pairs, read by position.
                  details.add(new DurationHolder(duration.getTimestamp(x), duration.getDuration(x)));
               }
            }
         }
      }

      // A stable sort by timestamp keeps entries of equal timestamps in sample order.
      Collections.sort(details);
      DurationHolder[] ordered = details.toArray(new DurationHolder[details.size()]);
      DurationDetailBuilder builder = new DurationDetailBuilder();

      for(DurationHolder holder : ordered)
      {
         builder.addDuration(holder._timestamp, holder._duration);
      }

      // The metric is set even when no pairs were collected, such as when every sample held null.
      target.setMetric(metricIndex, builder.buildMetric());
   }
}
