package com.dalvinia.monitoring.unix;

import com.dalvinia.monitoring.CounterDescriptor;
import com.dalvinia.monitoring.DataCounter;

import java.util.Set;

abstract class LinuxDataCounterConverter extends DataCounter {

   public LinuxDataCounterConverter(LinuxPerformanceMonitorImp monitor,
         CounterDescriptor type) {
      super(monitor, type);
   }

   //Pass structure of raw counter requiements if any are applicable...
   abstract void addRequiredCounters(Set<LinuxRawCounter> requirements);
}
