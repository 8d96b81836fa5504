package com.dalvinia.monitoring;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.util.Duration;

import java.nio.ByteBuffer;

/**
 * Reports milliseconds elapsed since a base time set at reset.
 */
public class CurrentTimeCounter extends DataCounter 
{
   CurrentTimeCounter( SystemPerformanceMonitorImp monitor, VmCounterDescriptor.CurrentTimeCounterDescriptor type )
   {
      super( monitor, type );
      resetCounterStartingIn( Duration.NO_DELAY );
   }
   

   @Override
   protected void storeValueInBuffer( final ByteBuffer buffer )
   {
      // Before the base time is reached the value is negative; with a 5000 ms delay it starts near
      // -5000.
      getType().store( System.currentTimeMillis() - _base_time_ms, buffer );   
   }
   
   /** Since the current time counter measures elapsed time, it must be reset
    * to ZERO when the test starts.  It can be called before the test starts
    * to compensate for a deliberate delay then. */
   void resetCounterStartingIn( Duration delay )
   {
      _base_time_ms = System.currentTimeMillis() + delay.toMilliSeconds();
      if ( DEBUG_ELAPSED_TIME_RESET )
         Debug.log.out( "Current time counter reset assuming test in " + delay );
   }
   
   private long _base_time_ms;
   public static boolean DEBUG_ELAPSED_TIME_RESET = DebugProperties.getDebugState( "CurrentTimeCounter.elapsedReset" );
}
