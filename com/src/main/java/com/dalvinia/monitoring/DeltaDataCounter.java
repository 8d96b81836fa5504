/*
 * Reports how much a wrapped counter's value changed since the previous sample, instead of the
 * value itself. The first sample after creation or reset has no previous value and stores the
 * missing marker; values 10 then 15 give missing, then 5.
 */
package com.dalvinia.monitoring;

import java.nio.ByteBuffer;

public class DeltaDataCounter extends ReformattedDataCounter
{
   public DeltaDataCounter( SystemPerformanceMonitorImp monitor, DataCounter sub_counter )
   {
      super( monitor, sub_counter );
   }

   @Override
   protected void reformatAndStoreValueInBuffer( Number current_value, ByteBuffer buffer ) throws PerformanceMonitorException
   {
      _type.storeDifference( current_value, _previous_value, buffer );
      // The current value is remembered even when it is null, so the sample after a missing one
      // also stores the marker.
      _previous_value = current_value;
   }

   @Override
   protected void reset() throws PerformanceMonitorException
   {
      _previous_value = null;
      super.reset();
   }

   public String toString()
   {
      return '\u0394' + _sub_counter.toString();
   }

   private Number _previous_value = null;
}
