/*
 * Averages one metric across samples while keeping the widest numeric type found among the values.
 * calculateAverage picks a MergeRule from the class of the first non-null value. That rule sums
 * every non-null value, but when it meets a value whose rule comes later in the enum, it restarts
 * the whole average with that wider rule. Integer-type rules sum in BigInteger and divide with
 * truncation, while the float and double rules divide in floating point.
 */
package com.dalvinia.datamodel.metrics.merging;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

import java.math.BigInteger;

public class AveragingMerger implements MetricMerger
{
   protected AveragingMerger()
   {
   }

   @Override
   public void mergeMetric(
      int metricIndex,
      ISample[] samples,
      ISample target,
      MetricSetDefinition definition)
   {
      // When no sample holds a value, including when the array is empty, null is stored on the
      // target.
      target.setMetric(metricIndex, calculateAverage(metricIndex, samples));
   }

   private static Number calculateAverage(int metricIndex, ISample[] samples)
   {
      for(ISample sample : samples)
      {
         Object metric = sample.getMetric(metricIndex);

         if(metric != null)
         {
            // Only the starting rule is chosen here; that rule rescans every sample, including
            // this one.
            return MergeRule.findRule(metric).calculateAverage(metricIndex, samples);
         }
      }

      return null;
   }

   // Try to use the max precision from the source samples.
   enum MergeRule
   {
      /**
       * Constant order is the widening order: compareTo uses declaration position, so escalation
       * only moves to later constants and can nest at most five times.
       */
      BYTE_MERGE(Byte.class)
      {
         @Override
         public Number calculateAverage(int metricIndex, ISample[] samples)
         {
            BigInteger total = BigInteger.valueOf(0);
            int count = 0;

            for(ISample sample : samples)
            {
               Object metric = sample.getMetric(metricIndex);

               if(metric != null)
               {
                  count++;
                  MergeRule rule = MergeRule.findRule(metric);

                  // A wider value abandons the partial sum, and the wider rule averages the whole
                  // array again. Example: Byte 4 then Integer 300 escalates to INT_MERGE, which
                  // returns (4 + 300) / 2 = 152.
                  if(rule.compareTo(this) > 0)
                  {
                     return rule.calculateAverage(metricIndex, samples);
                  }

                  // Values that reach this line belong to this rule or an earlier one, so the
                  // narrowing conversion cannot change their value.
                  total = total.add(BigInteger.valueOf(((Number)metric).byteValue()));
               }
            }

            // Count is at least one, because this rule is only chosen from a non-null value in
            // these samples. BigInteger division truncates toward zero, so bytes 3 and 4 average
            // to 3.
            return total.divide(BigInteger.valueOf(count)).byteValue();
         }
      },

      SHORT_MERGE(Short.class)
      {
         @Override
         public Number calculateAverage(int metricIndex, ISample[] samples)
         {
            BigInteger total = BigInteger.valueOf(0);
            int count = 0;

            for(ISample sample : samples)
            {
               Object metric = sample.getMetric(metricIndex);

               if(metric != null)
               {
                  count++;
                  MergeRule rule = MergeRule.findRule(metric);

                  if(rule.compareTo(this) > 0)
                  {
                     return rule.calculateAverage(metricIndex, samples);
                  }

                  total = total.add(BigInteger.valueOf(((Number)metric).shortValue()));
               }
            }

            // An average of shorts lies between their minimum and maximum, so it fits back into a
            // short.
            return total.divide(BigInteger.valueOf(count)).shortValue();
         }
      },

      INT_MERGE(Integer.class)
      {
         @Override
         public Number calculateAverage(int metricIndex, ISample[] samples)
         {
            BigInteger total = BigInteger.valueOf(0);
            int count = 0;

            for(ISample sample : samples)
            {
               Object metric = sample.getMetric(metricIndex);

               if(metric != null)
               {
                  count++;
                  MergeRule rule = MergeRule.findRule(metric);

                  if(rule.compareTo(this) > 0)
                  {
                     return rule.calculateAverage(metricIndex, samples);
                  }

                  total = total.add(BigInteger.valueOf(((Number)metric).intValue()));
               }
            }

            return total.divide(BigInteger.valueOf(count)).intValue();
         }
      },

      LONG_MERGE(Long.class)
      {
         @Override
         public Number calculateAverage(int metricIndex, ISample[] samples)
         {
            BigInteger total = BigInteger.valueOf(0);
            long count = 0;

            for(ISample sample : samples)
            {
               Object metric = sample.getMetric(metricIndex);

               if(metric != null)
               {
                  count++;
                  MergeRule rule = MergeRule.findRule(metric);

                  if(rule.compareTo(this) > 0)
                  {
                     return rule.calculateAverage(metricIndex, samples);
                  }

                  total = total.add(BigInteger.valueOf(((Number)metric).longValue()));
               }
            }

            // Summing in BigInteger keeps the total from overflowing, and the average of longs
            // always fits back into a long.
            return total.divide(BigInteger.valueOf(count)).longValue();
         }
      },

      FLOAT_MERGE(Float.class)
      {
         @Override
         public Number calculateAverage(int metricIndex, ISample[] samples)
         {
            float total = 0;
            float count = 0;

            for(ISample sample : samples)
            {
               Object metric = sample.getMetric(metricIndex);

               if(metric != null)
               {
                  count++;
                  MergeRule rule = MergeRule.findRule(metric);

                  if(rule.compareTo(this) > 0)
                  {
                     return rule.calculateAverage(metricIndex, samples);
                  }

                  // Integer-typed values are converted with floatValue, so 3 and 4 average to
                  // 3.5f.
                  total += ((Number)metric).floatValue();
               }
            }

            return total / count;
         }
      },

      DOUBLE_MERGE(Double.class)
      {
         @Override
         public Number calculateAverage(int metricIndex, ISample[] samples)
         {
            // The last rule never escalates, so it skips the rule lookup and reads each non-null
            // value as a double.
            double total = 0;
            double count = 0;

            for(ISample sample : samples)
            {
               Object metric = sample.getMetric(metricIndex);

               if(metric != null)
               {
                  count++;
                  total += ((Number)metric).doubleValue();
               }
            }

            return total / count;
         }
      };

      MergeRule(Class<? extends Number> type)
      {
         this._type = type;
      }

      public abstract Number calculateAverage(int metricIndex, ISample[] samples);

      /**
       * Matches by exact class and stops one short of the end, so any unmatched class, such as
       * BigDecimal, yields DOUBLE_MERGE; a Short stops at index 1.
       */
      static MergeRule findRule(Object metric)
      {
         int index = 0;
         MergeRule[] rules = MergeRule.values();
         Class type = metric.getClass();

         while(((index + 1) < rules.length) && (rules[index]._type != type))
         {
            index++;
         }

         return rules[index];
      }

      private final Class<? extends Number> _type;
   }

   public static final AveragingMerger INSTANCE = new AveragingMerger();
}
