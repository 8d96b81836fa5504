/*
 * Merges per-sample error lists for the target. A first pass counts the non-null lists and their
 * total size. With no entries the target is left alone, with a single list that list object is
 * passed on, and otherwise all lists are joined in sample order.
 */
package com.dalvinia.datamodel.metrics.merging;

import com.aldelix.util.Error;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

import java.util.ArrayList;
import java.util.List;

public class ErrorListMerger implements MetricMerger
{
   @Override
   public void mergeMetric(
      int metricIndex,
      ISample[] samples,
      ISample target,
      MetricSetDefinition definition)
   {
      int max_entries = 0;
      int sublists = 0;
      List<Error> singular = null;

      for(ISample sample : samples)
      {
         @SuppressWarnings("unchecked")
         List<Error> errors = (List<Error>)sample.getMetric(metricIndex);

         if(errors != null)
         {
            max_entries += errors.size();
            sublists++;
            singular = errors;
         }
      }

      // Non-null but empty lists still count as sublists, so one filled list plus an empty one
      // takes the joining path.
      if(max_entries == 0)
      {
         return;
      }
      else if(sublists == 1)
      {
         target.setMetric(metricIndex, singular);
      }
      else
      {
         // Presized to the total counted in the first pass.
         List<Error> merged = new ArrayList<Error>(max_entries);

         for(ISample sample : samples)
         {
            @SuppressWarnings("unchecked")
            List<Error> errors = (List<Error>)sample.getMetric(metricIndex);

            if(errors != null)
            {
               for(Error e : errors)
               {
                  merged.add(e);
               }
            }
         }

         target.setMetric(metricIndex, merged);
      }
   }
}
