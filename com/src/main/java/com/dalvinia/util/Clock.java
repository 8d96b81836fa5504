package com.dalvinia.util;

import java.util.concurrent.TimeUnit;

/**
 * Abstraction of all the clocks in this system or its execution environment.
 */
public enum Clock {

   /**
    * Wall clock time in milliseconds.  Most frequently used clock as it translates directly into Java objects such
    * as {@link java.util.Date}.
    * @see System#currentTimeMillis()
    */
   CURRENT_TIME(TimeUnit.MILLISECONDS) {
      @Override
      public long getTime() {
         return System.currentTimeMillis();
      }
   },
   /**
    * The most precise clock in the computer.
    * @see System#nanoTime()
    */
   PROCESSOR_TIME(TimeUnit.NANOSECONDS) {
      @Override
      public long getTime() {
         return System.nanoTime();
      }
   };

   /**
    * <code>{@link #toString() this}.getTime()</code> is in this unit
    */
   public final TimeUnit units;

   Clock(TimeUnit units) {
      this.units = units;
   }

   /**
    * Returns the time on this clock
    */
   public abstract long getTime();

   /**
    * Convert a time measured with this Clock to a different Clock.  Note, there is no guarantee that the returned
    * value is accurate beyond the granularity of either clock.
    * @param timestamp measured from {@link #getTime()}
    * @param units_fromClock the clock to convert <var>timestamp</var> to
    * @return <var>timestamp</var> measured with <var>units_fromClock</var>
    */
   public long convertTo(long timestamp, Clock units_fromClock) {
      if (units_fromClock == this)
         return timestamp;

      // Estimates the other clock's reading for the same instant from the current age of timestamp
      // on both clocks, so results may drift by the time between the two getTime calls.
      long now_this = getTime();
      long then_other = now_this - timestamp;
      // TimeUnit.convert truncates, so sub-millisecond detail is lost when converting to
      // CURRENT_TIME.
      long then_this = units_fromClock.getTime() - units_fromClock.units.convert(then_other, units);

      return then_this;
   }

   /**
    * Get the default Clock for the current JVM
    */
   public static Clock getDefaultClock() {
      return CURRENT_TIME;
   }
}
