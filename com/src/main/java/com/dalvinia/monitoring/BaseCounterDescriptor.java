/*
 * Base for counter descriptors whose identity is their metric definition: equality, hashing and
 * text all come from it. By default a descriptor has no Windows paths and no HTTP key.
 */
package com.dalvinia.monitoring;

import com.dalvinia.datamodel.metrics.MetricDefinition;

import java.util.Collections;
import java.util.List;

public abstract class BaseCounterDescriptor implements CounterDescriptor
{
   public BaseCounterDescriptor( MetricDefinition def )
   {
      if ( def == null )
         throw new NullPointerException();
      _definition = def;
   }

   public String getHttpKey()
   {
      return null;
   }

   public List<String> getWindowsPaths( SystemPerformanceMonitorImp monitor ) throws PerformanceMonitorException
   {
      return Collections.emptyList();
   }

   public MetricDefinition getMetricDefinition()
   {
      return _definition;
   }
   
   @Override
   public String toString()
   {
      return _definition.toString();
   }

   @Override
   public final int hashCode()
   {
      // Mixes in the interface's hash; the method is final, so subclasses cannot break its
      // agreement with equals, which compares only definitions.
      return _definition.hashCode() ^ CounterDescriptor.class.hashCode();
   }

   @Override
   public boolean equals( Object obj )
   {
      if ( obj == this )
         return true;
      // Any CounterDescriptor with an equal definition counts as equal, even one of a different
      // class.
      if ( !(obj instanceof CounterDescriptor) )
         return false;
      return _definition.equals( ((CounterDescriptor)obj).getMetricDefinition() );
   }

   
   protected final MetricDefinition _definition;
   static private final long serialVersionUID = 4479693641350366079L;
}
