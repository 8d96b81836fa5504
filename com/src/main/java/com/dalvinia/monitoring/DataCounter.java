/*
 * Base for counters that write their current value into a ByteBuffer in the encoding of their
 * DataSampleType. The sample type starts as the descriptor's preferred type. Any change in its
 * data size makes the monitor update its counter representation, and the change happens under the
 * monitor's counter lock.
 */
package com.dalvinia.monitoring;

import java.nio.ByteBuffer;

public abstract class DataCounter
{
   public DataCounter( SystemPerformanceMonitorImp monitor, CounterDescriptor counterid )
   {
      if ( monitor == null || counterid == null )
         throw new NullPointerException();
      _monitor = monitor;
      _counterid = counterid;
      // This overridable method runs before subclass fields are assigned, so overrides must
      // tolerate their own fields still being null.
      setSampleType( counterid.getPreferredDataSampleType() );
   }
   
   public void setSampleType( DataSampleType type )
   {
      synchronized ( _monitor.getCounterLock() )
      {
         // The first assignment always notifies because _type starts as null. Switching from
         // INT_TYPE (4 bytes) to LONG_TYPE (8) notifies, but LONG_TYPE to DOUBLE_TYPE (both 8)
         // does not.
         if ( _type == null || type._data_size != _type._data_size )
            _monitor.handleCounterRepresentationUpdate();
         _type = type;
      }
   }
   
   /** Stores the CURRENT value of the contained data in the buffer.
    * The position will be advanced by one whatever-type. */
   protected abstract void storeValueInBuffer( final ByteBuffer buffer ) throws PerformanceMonitorException;
   
   public final DataSampleType getType()
   {
      return _type;
   }
   
   public boolean isMeasuring( CounterDescriptor cid )
   {
      return _counterid.equals( cid );
   }
   
   @Override
   public String toString()
   {
      return _counterid.toString();
   }
   
   protected void resetDependencies() throws PerformanceMonitorException {}
   
   protected void close() throws PerformanceMonitorException {}

   protected void reset() throws PerformanceMonitorException {}

   protected DataSampleType _type = null;
   protected final SystemPerformanceMonitorImp _monitor;
   public final CounterDescriptor _counterid;
}
