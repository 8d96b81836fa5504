package com.dalvinia.monitoring.unix.aix;

import com.aldelix.trainer.server.AIXSystem;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.unix.CounterBehavior;
import com.dalvinia.monitoring.unix.LinuxRawCounter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.LongBuffer;

/**
 * Disk statistics, combined for all disks monitored (based on <tt>perfstat_disk_total_t</tt>)
 * 
 */
class PerfDiskReader extends AixStructReader
{
  private final long _ms_per_tick;
  private static final int EXPECTED_STRUCTURE_SIZE = 64;

  public PerfDiskReader(AIXSystem aix_system) throws IOException
  {
    this(new PerfDiskStruct(EXPECTED_STRUCTURE_SIZE), aix_system);
  }

  public PerfDiskReader(AixStruct struct, AIXSystem aix_system) throws IOException
  {
    super(struct,
      new CounterBehavior(LinuxRawCounter.DiskReads, true, 64),
      // writes are derived from the total transfer count minus the reads
      new CounterBehavior(LinuxRawCounter.DiskWrites, true, 64),
      // the AIX metric reports number of ticks the disks were servicing a request
      new CounterBehavior(LinuxRawCounter.DiskMillisecondsInIo, true, 64));
    // system parameter 2 is the number of clock ticks per second
    _ms_per_tick = 1000l / aix_system.getSystemParameter(2);
  }

  protected PerfDiskReader(PerfDiskReader that)
  {
    super(that);
    _ms_per_tick = that._ms_per_tick;
  }

  @Override
  public AixStructReader cloneState()
  {
    return new PerfDiskReader(this);
  }

  @Override
  protected void copyValuesFromStruct(ByteBuffer source, LongBuffer output) throws PerformanceMonitorException
  {
    LongBuffer values = source.asLongBuffer();
    // Long index 3 holds reads and index 4 holds the total transfers that follow it.
    values.position(3);
    long disk_reads = values.get();
    output.put(disk_reads); // DiskReads
    // Writes are derived as transfers minus reads. For example, 900 - 300 gives 600.
    output.put(values.get() - disk_reads); // DiskWrites
    // A fresh view is taken so the busy ticks are read by absolute index 7.
    values = source.asLongBuffer();
    values.position(7);
    long ticks = values.get();
    // For example, 250 ticks at 10 ms per tick gives 2500 ms.
    output.put(ticks * _ms_per_tick); // DiskMillisecondsInIo
  }
}
