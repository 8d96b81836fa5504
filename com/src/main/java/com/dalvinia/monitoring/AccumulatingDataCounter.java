/*
 * Reports the sum of several sub-counters as one value. Each sub-counter writes its value into
 * this counter's buffer slot, the value is read back, and the position is rewound, so the slot
 * serves as scratch space until the total is written there. Missing sub-values are skipped; if all
 * are missing, the total becomes the missing marker.
 */
package com.dalvinia.monitoring;

import java.nio.ByteBuffer;
import java.util.List;

public class AccumulatingDataCounter extends DataCounter
{
   public AccumulatingDataCounter( SystemPerformanceMonitorImp monitor, CounterDescriptor name, List<? extends DataCounter> sub_counters )
   {
      super( monitor, name );
      _sub_counters = sub_counters;
   }

   protected void storeValueInBuffer( final ByteBuffer buffer ) throws PerformanceMonitorException
   {
      switch ( _type )
      {
      case DOUBLE_TYPE:
         storeDoubleValueInBuffer( buffer );
         break;
      case INT_TYPE:
      case LONG_TYPE:
         storeLongValueInBuffer( buffer );
         break;
      }
   }
   
   private void storeDoubleValueInBuffer( final ByteBuffer buffer ) throws PerformanceMonitorException
   {
      double d = 0;
      // Every sub-counter writes and is read back at this same position, so the buffer needs room
      // here for each sub-counter's own value size.
      final int position = buffer.position();
      boolean all_nan = true;
      for ( DataCounter sub_counter : _sub_counters )
      {
         sub_counter.storeValueInBuffer( buffer );
         buffer.position( position );
         // Read with the sub-counter's own type, which may differ from this counter's type, then
         // converted; sub-values 3, missing and 4 add up to 7.
         Number value = sub_counter._type.readNextValue( buffer );
         if ( value != null )
         {
            d += value.doubleValue();
            all_nan = false;
         }
         buffer.position( position );
      }
      if ( all_nan )
         d = Double.NaN;
      _type.store( d, buffer );
   }
   
   private void storeLongValueInBuffer( final ByteBuffer buffer ) throws PerformanceMonitorException
   {
      long l = 0;
      final int position = buffer.position();
      boolean all_nan = true;
      for ( DataCounter sub_counter : _sub_counters )
      {
         sub_counter.storeValueInBuffer( buffer );
         buffer.position( position );
         Number value = sub_counter._type.readNextValue( buffer );
         if ( value != null )
         {
            l += value.longValue();
            all_nan = false;
         }
         buffer.position( position );
      }
      // -1 is the missing marker of the integer types, so an all-missing sum reads back as null.
      if ( all_nan )
         l = -1;
      _type.store( l, buffer );
   }


   public void setSampleType( DataSampleType t )
   {
      synchronized ( _monitor.getCounterLock() )
      {
         super.setSampleType( t );
         // The null check is needed because the superclass constructor calls setSampleType before
         // _sub_counters is assigned.
         if ( _sub_counters != null )
            for ( DataCounter c : _sub_counters )
               c.setSampleType( t );
      }
   }
   
   protected void close() throws PerformanceMonitorException
   {
      // Closing is delegated to each sub-counter, in list order.
      for ( DataCounter sub_counter : _sub_counters )
         sub_counter.close();
   }

   
   public String toString()
   {
      return '\u2211' + _sub_counters.toString();
   }
   
   private final List<? extends DataCounter> _sub_counters;
}
