/*
 * Variant of the update event that tells the same listeners, again from last to first, that
 * collection failed, and passes along the exception supplied at construction.
 */
package com.dalvinia.monitoring;

public class CounterUpdateFailedEvent extends CounterUpdateEvent
{
   CounterUpdateFailedEvent( SystemPerformanceMonitorImp monitor, DataCollectionListener[] listener_list, PerformanceMonitorException pe )
   {
      super( monitor, listener_list );
      _exception = pe;
   }

   public void fire()
   {
      for ( int i = _listeners.length - 1; i >= 0; --i )
         _listeners[i].performanceDataCollectionFailed( _monitor, _exception );
   }

   protected final PerformanceMonitorException _exception;
}
