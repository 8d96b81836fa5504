/*
 * Adds a required preferred sample type to a descriptor. The protected constructor copies both the
 * definition and the preferred type from another descriptor, and a null type is rejected at
 * construction.
 */
package com.dalvinia.monitoring;

import com.dalvinia.datamodel.metrics.MetricDefinition;

public abstract class BaseSharedCounterDescriptor extends BaseCounterDescriptor
{
   protected BaseSharedCounterDescriptor( CounterDescriptor desc )
   {
      this( desc.getMetricDefinition(), desc.getPreferredDataSampleType() );
   }

   public BaseSharedCounterDescriptor( MetricDefinition desc, DataSampleType type )
   {
      super( desc );
      if ( type == null )
         throw new NullPointerException();
      _type = type;
   }
   
   public DataSampleType getPreferredDataSampleType()
   {
      return _type;
   }
   
   private final DataSampleType _type;
   static private final long serialVersionUID = 4522157811289371449L;
}
