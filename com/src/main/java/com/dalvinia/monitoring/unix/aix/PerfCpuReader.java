/*
 * Converts the total-CPU struct into three values, in the order of the constructor's
 * CounterBehaviors: idle time, total time and context switches.
 */
package com.dalvinia.monitoring.unix.aix;

import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.unix.CounterBehavior;
import com.dalvinia.monitoring.unix.LinuxRawCounter;

import java.nio.ByteBuffer;
import java.nio.LongBuffer;

/**
 * Total processor statistics (based on <tt>perfstat_cpu_total_t</tt>)
 * 
 */
class PerfCpuReader extends AixStructReader
{
  private static final int EXPECTED_STRUCTURE_SIZE = 624;

  public PerfCpuReader()
  {
    this(new PerfCpuStruct(EXPECTED_STRUCTURE_SIZE));
  }

  public PerfCpuReader(AixStruct struct)
  {
    super(struct,
      new CounterBehavior(LinuxRawCounter.CpuIdleTime, true, 64),
      // aix has user, system, idle, and wait times available in struct 
      new CounterBehavior(LinuxRawCounter.CpuTotalTime, true, 64),
      new CounterBehavior(LinuxRawCounter.ContextSwitches, true, 64));
  }

  protected PerfCpuReader(PerfCpuReader that)
  {
    super(that);
  }

  @Override
  public AixStructReader cloneState()
  {
    return new PerfCpuReader(this);
  }

  @Override
  protected void copyValuesFromStruct(ByteBuffer source, LongBuffer output) throws PerformanceMonitorException
  {
    // Skips the 64-byte identifier and one long, so the long view, which starts at this position
    // and keeps the source byte order, begins at byte 72.
    source.position(IDENTIFIER_LENGTH + BYTES_PER_LONG);

    LongBuffer values = source.asLongBuffer();
    // From view index 1, user and system form the busy time, idle is stored, and wait is added to
    // make the total. For example, user 10, sys 5, idle 80 and wait 5 store 80, then 100.
    values.position(1);  // skip the first value, not used as a counter
    long cycles_user = values.get();
    cycles_user += values.get();   // sys cycles
    long cycles_idle = values.get();
    output.put(cycles_idle);
    output.put(cycles_user + cycles_idle + values.get());    
    // The long after wait becomes context switches.
    output.put(values.get());
  }
}
