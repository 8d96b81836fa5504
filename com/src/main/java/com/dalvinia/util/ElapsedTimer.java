package com.dalvinia.util;

/**
 * Timing class which accumulates elapsed time between starts and stops.
 * Measures only wall clock time.  Does not handle high-granularity measurements (e.g., less than 1ms)
 */
public class ElapsedTimer {
   private long _total_time;
   private long _last_start_time;

   /**
    * Creates an initialized Timer.
    */
   public ElapsedTimer() {
      reset();
   }

   /**
    * Starts counting toward the total time.  Starting while already counting discards the time counted since the
    * previous start.
    */
   public void start() {
      // Overwrites any running start, discarding the unstopped interval.
      _last_start_time = System.currentTimeMillis();
   }

   /**
    * Stops counting toward the total time.  If {@link #start()} was not called, stop exits generously.
    */
   public void stop() {
      // -1 marks "not running", so stop() without a start changes nothing.
      if (_last_start_time >= 0) {
         _total_time += System.currentTimeMillis() - _last_start_time;
         _last_start_time = -1;
      }
   }

   /**
    * Tells whether this is actively measuring time.
    * @return <code>true</code> iff {@link #start()} was called, and {@link #stop()} was not called.
    */
   public boolean isRunning() {
      if (_last_start_time >= 0)
         return true;
      return false;
   }

   /**
    * Resets the total and sets the timer into a state where {@link #start()} can be called validly.
    */
   public void reset() {
      _total_time = 0;
      _last_start_time = -1;
   }

   /**
    * Returns the elapsed wall clock time in milliseconds.  If this is called when the Timer is started, the time
    * since the last start is included.
    */
   public long getElapsedTime() {
      if (_last_start_time == -1) {
         return _total_time;
      }

      // Includes the running interval without stopping, so repeated calls keep rising.
      return _total_time + (System.currentTimeMillis() - _last_start_time);
   }
}
