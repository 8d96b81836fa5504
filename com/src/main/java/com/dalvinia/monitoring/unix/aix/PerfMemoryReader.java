/*
 * Copies four longs from the total-memory struct: indexes 1 and 2 become total and claimable
 * memory, and indexes 7 and 8 become pages read and written.
 */
package com.dalvinia.monitoring.unix.aix;

import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.unix.CounterBehavior;
import com.dalvinia.monitoring.unix.LinuxRawCounter;

import java.nio.ByteBuffer;
import java.nio.LongBuffer;

/**
 * Total memory manager statistics (based on <tt>perfstat_memory_total_t</tt>)
 * 
 */
class PerfMemoryReader extends AixStructReader
{
  private static final int EXPECTED_STRUCTURE_SIZE = 208;

  public PerfMemoryReader()
  {
    this(new PerfMemoryStruct(EXPECTED_STRUCTURE_SIZE));
  }

  public PerfMemoryReader(AixStruct struct)
  {
    super(struct,
      new CounterBehavior(LinuxRawCounter.MemTotal, false, 64),
      new CounterBehavior(LinuxRawCounter.MemClaimable, false, 64),
      new CounterBehavior(LinuxRawCounter.PagesRead, true, 64),
      new CounterBehavior(LinuxRawCounter.PagesWritten, true, 64));
  }

  protected PerfMemoryReader(PerfMemoryReader that)
  {
    super(that);
  }

  @Override
  public AixStructReader cloneState()
  {
    return new PerfMemoryReader(this);
  }

  @Override
  protected void copyValuesFromStruct(ByteBuffer source, LongBuffer output) throws PerformanceMonitorException
  {
    LongBuffer values = source.asLongBuffer();
    // The limit is set before the position, so the position never exceeds the limit. Longs 1 and 2
    // are selected, and the bulk put advances output by two.
    values.limit(3).position(1);
    output.put(values); // real_total & real_avail
    // Raising the limit to 9 before moving to 7 selects longs 7 and 8 from the same view.
    values.limit(9).position(7);
    output.put(values); // both pages-in & out
  }
}
