/*
 * Sums the queue depth of every disk record in a collection struct into one counter. The record
 * size and count come from the native struct or are passed in directly, and copyValuesFromStruct
 * walks the records by absolute offset.
 */
package com.dalvinia.monitoring.unix.aix;

import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.unix.CounterBehavior;
import com.dalvinia.monitoring.unix.LinuxRawCounter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.LongBuffer;

/**
 * Collection of metrics for when there are multiple disks monitored
 * 
 */
class PerfDiskCollectionReader extends AixStructReader
{
  /**
   * Queue depth lies after the 64-byte identifier and 33 longs, at byte 328 of each record.
   */
  private static final int qdepth_byte_index = IDENTIFIER_LENGTH + 33*BYTES_PER_LONG;
  private final int _structure_count, _structure_size;
  private static final int EXPECTED_STRUCTURE_SIZE = 472;

  public PerfDiskCollectionReader() throws IOException
  {
    this(new PerfDiskCollectionStruct(EXPECTED_STRUCTURE_SIZE));
  }

  private PerfDiskCollectionReader(NativeAixStruct struct)
  {
    // The native struct counted its disks when it was built, so the count stays fixed for this
    // reader's lifetime.
    this(struct, struct.getSizePerStructure(), struct.getStructureCount());
  }

  public PerfDiskCollectionReader(AixStruct struct, int structure_size, int structure_count)
  {
    super(struct,
      // queue depth summed over all disks
      new CounterBehavior(LinuxRawCounter.DiskIoQueueLength, false, 64));
    _structure_size = structure_size;
    _structure_count = structure_count;
  }

  protected PerfDiskCollectionReader(PerfDiskCollectionReader that)
  {
    super(that);
    _structure_count = that._structure_count;
    _structure_size = that._structure_size;
  }

  @Override
  public AixStructReader cloneState()
  {
    return new PerfDiskCollectionReader(this);
  }

  @Override
  protected void copyValuesFromStruct(ByteBuffer source, LongBuffer output) throws PerformanceMonitorException, IOException
  {
    long total_queue = 0;
    for(int i=0; i<_structure_count; i++)
    {
      // Absolute getLong leaves the position alone; with 472-byte records, disk 1 is read at
      // 472+328 = 800.
      total_queue += source.getLong(i*_structure_size+qdepth_byte_index);
    }

    // With zero disks the loop is skipped and 0 is stored, which still keeps one value per sample.
    output.put(total_queue);
  }
}
