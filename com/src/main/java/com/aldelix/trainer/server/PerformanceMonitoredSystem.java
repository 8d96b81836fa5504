/*
 * Reads system metrics (processor load, CPU steal time, memory use, disk I/O time) as whole
 * numbers from the local performance monitor that subclasses supply. A result of -1 means there is
 * no monitor or the counter has no value yet. Each read also asks the monitor to refresh its
 * counters soon afterward.
 */
package com.aldelix.trainer.server;

import com.dalvinia.monitoring.CounterDescriptor;
import com.dalvinia.monitoring.ISystemPerformanceMonitor;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.PredefinedCounterDescriptor;
import com.dalvinia.monitoring.SystemPerformanceMonitor;

abstract class PerformanceMonitoredSystem extends AbstractSystem
{
  /**
   * Returns -1 when there is no monitor or the counter has no last value; otherwise truncates the
   * Number, so 42.7 becomes 42.
   */
  protected int lookupLastValue(final CounterDescriptor descriptor) throws PerformanceMonitorException
  {
    Number value = null;

    final ISystemPerformanceMonitor spm = getLocalPerformanceMonitor();
    if(spm != null)
    {
      value = spm.getLastValueFromCounter(descriptor);
      // Requests a refresh after every read so later calls see newer data.
      spm.requestCounterUpdateIn(ISystemPerformanceMonitor.SUGGESTED_POST_READ_REFRESH_LATENCY);
    }

    int result = -1;
    if(value != null)
      result = value.intValue();

    return result;
  }

  @Override
  public int getLoad() throws Exception
  {
    return lookupLastValue(PredefinedCounterDescriptor.PROCESSOR_UTILIZATION);
  }

  @Override
  public int getStealPercent() throws Exception
  {
    return lookupLastValue(PredefinedCounterDescriptor.CPU_STEAL_TIME);
  }

  @Override
  public int getHostMemoryUsage() throws Exception
  {
    int usage;

    final ISystemPerformanceMonitor monitor = getLocalPerformanceMonitor();
    if(monitor == null)
      usage = -1;
    else
    {
      // Fetches the memory counter from the monitor before its last value is read; the returned
      // counter itself is not kept.
      monitor.getCounter(PredefinedCounterDescriptor.MEMORY_UTILIZATION);
      usage = lookupLastValue(PredefinedCounterDescriptor.MEMORY_UTILIZATION);
    }

    return usage;
  }

  @Override
  public int getDiskUtilization() throws Exception
  {
    return lookupLastValue(PredefinedCounterDescriptor.IO_TIME_UTILIZED);
  }

  @Override
  public abstract SystemPerformanceMonitor<?> getLocalPerformanceMonitor();
}
