/*
 * Sums the major page faults of every per-processor record in a collection struct into one
 * counter. The no-argument constructor takes the record size and count from the native struct,
 * while the public three-argument constructor accepts any layout, such as test data.
 * copyValuesFromStruct reads by absolute index, so it leaves the source position unchanged.
 */
package com.dalvinia.monitoring.unix.aix;

import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.unix.CounterBehavior;
import com.dalvinia.monitoring.unix.LinuxRawCounter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.LongBuffer;

/**
 * Collection of processor statistics
 * 
 */
class PerfCpuCollectionReader extends AixStructReader
{
  private final int _structure_count, _structure_size;
  private static final int EXPECTED_STRUCTURE_SIZE = 528;

  public PerfCpuCollectionReader() throws IOException
  {
    // Throws IOException because building the struct counts its records through a native call.
    this(new PerfCpuCollectionStruct(EXPECTED_STRUCTURE_SIZE));
  }

  private PerfCpuCollectionReader(PerfCpuCollectionStruct struct)
  {
    this(struct, struct.getSizePerStructure(), struct.getStructureCount());
  }

  public PerfCpuCollectionReader(AixStruct struct, int structure_size, int structure_count)
  {
    super(struct,
      // page faults for the entire collection
      new CounterBehavior(LinuxRawCounter.MajorPageFaults, true, 64));
    _structure_count = structure_count;
    _structure_size = structure_size;
  }

  protected PerfCpuCollectionReader(PerfCpuCollectionReader that)
  {
    super(that);
    _structure_count = that._structure_count;
    _structure_size = that._structure_size;
  }

  @Override
  public AixStructReader cloneState()
  {
    return new PerfCpuCollectionReader(this);
  }

  @Override
  protected void copyValuesFromStruct(ByteBuffer source, LongBuffer output) throws PerformanceMonitorException, IOException
  {
    long accumulated_page_faults = 0l;
    for(int index=0; index<_structure_count; index++)
    {
      // Each record starts at index*_structure_size, and the field lies after the 64-byte
      // identifier and 24 longs, so record 2 of 528 bytes is read at 1056+64+192 = 1312.
      accumulated_page_faults += source.getLong(index*_structure_size+IDENTIFIER_LENGTH+24*BYTES_PER_LONG);
    }
    
    // Exactly one value is stored per sample, matching the single CounterBehavior, even when the
    // count is zero.
    output.put(accumulated_page_faults);
  }
}
