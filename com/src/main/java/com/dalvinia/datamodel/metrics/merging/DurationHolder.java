/*
 * Pairs a timestamp with a duration for sorting; ordering uses the timestamp alone, so two holders
 * with equal timestamps compare as equal whatever their durations.
 */
package com.dalvinia.datamodel.metrics.merging;

class DurationHolder implements Comparable<Object>
{
   DurationHolder(int timestamp, int duration)
   {
      super();
      this._timestamp = timestamp;
      this._duration = duration;
   }

   public int _timestamp;
   public int _duration;

   @Override
   public int compareTo(Object obj)
   {
      DurationHolder second = (DurationHolder)obj;

      if(this._timestamp < second._timestamp)
      {
         return -1;
      }
      else if(this._timestamp == second._timestamp)
      {
         return 0;
      }

      return 1;
   }
}
