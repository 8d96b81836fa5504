/*
 * Tells a fixed array of listeners that the monitor collected data; fire calls them on the calling
 * thread, from the last array entry to the first.
 */
package com.dalvinia.monitoring;

public class CounterUpdateEvent
{
   CounterUpdateEvent( SystemPerformanceMonitorImp monitor, DataCollectionListener[] listener_list )
   {
      _monitor = monitor;
      _listeners = listener_list;
   }

   public void fire()
   {
      for ( int i = _listeners.length - 1; i >= 0; --i )
         _listeners[i].performanceDataCollected( _monitor );
   }

   protected final SystemPerformanceMonitorImp _monitor;
   protected final DataCollectionListener[] _listeners;
}
