/*
 * Computes a count-weighted average of a long metric: each sample's value is multiplied by its
 * count from a companion metric, and the summed products are divided by the summed counts.
 */
package com.dalvinia.datamodel.metrics.merging;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

public class LongAverageMerger implements MetricMerger
{
   public LongAverageMerger(MetricDefinition count_definition)
   {
      super();

      this._count_def = new MetricDefinition[1];
      this._count_def[0] = count_definition;
   }

   public LongAverageMerger(MetricDefinition[] count_definition)
   {
      super();

      this._count_def = count_definition;
   }

   @Override
   public void mergeMetric(
      int metricIndex,
      ISample[] samples,
      ISample target,
      MetricSetDefinition definition)
   {
      // The first count definition present in the set is used; if none is found, the index stays
      // -1 and is passed to getMetric unchanged.
      int count_index = -1;

      for(int x = 0; x < this._count_def.length; x++)
      {
         count_index = definition.findDefinitionIndex(this._count_def[x]);

         if(count_index >= 0)
         {
            break;
         }
      }

      long total = 0L;
      long count = 0L;

      for(ISample sample : samples)
      {
         Object metric = sample.getMetric(metricIndex);
         Object countObj = sample.getMetric(count_index);

         if((metric != null) && (countObj != null))
         {
            long sample_count = ((Number)countObj).longValue();

            if(sample_count > 0)
            {
               total += (((Number)metric).longValue() * sample_count);
               count += sample_count;
            }
         }
      }

      if(count > 0)
      {
         // Long division truncates: 10 with count 3 and 20 with count 1 give 50 / 4 = 12. Without
         // any positive count the target is not set.
         target.setMetric(metricIndex, total / count);
      }
   }

   private MetricDefinition[] _count_def;
}
