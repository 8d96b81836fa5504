/*
 * Copies seven consecutive longs from the total network-interface struct into seven counters, in
 * the constructor's order: packets, bytes and errors received, then packets, bytes and errors
 * transmitted, then collisions.
 */
package com.dalvinia.monitoring.unix.aix;

import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.unix.CounterBehavior;
import com.dalvinia.monitoring.unix.LinuxRawCounter;

import java.nio.ByteBuffer;
import java.nio.LongBuffer;

/**
 * Total network interface statistics (based on <tt>perfstat_netinterface_total_t</tt>)
 * 
 */
class PerfNetinterfaceReader extends AixStructReader
{
  private static final int EXPECTED_STRUCTURE_SIZE = 64;

  public PerfNetinterfaceReader()
  {
    this(new PerfNetinterfaceStruct(EXPECTED_STRUCTURE_SIZE));
  }

  public PerfNetinterfaceReader(AixStruct struct)
  {
    super(struct,
      new CounterBehavior(LinuxRawCounter.NetworkInterfacePacketsReceived, true, 64),
      new CounterBehavior(LinuxRawCounter.NetworkInterfaceBytesReceived, true, 64),
      new CounterBehavior(LinuxRawCounter.NetworkPacketReceptionErrors, true, 64),
      new CounterBehavior(LinuxRawCounter.NetworkInterfacePacketsTransmitted, true, 64),
      new CounterBehavior(LinuxRawCounter.NetworkInterfaceBytesTransmitted, true, 64),
      new CounterBehavior(LinuxRawCounter.NetworkPacketTransmissionErrors, true, 64),
      new CounterBehavior(LinuxRawCounter.NetworkInterfaceTransmitCollisions, true, 64));
  }

  protected PerfNetinterfaceReader(PerfNetinterfaceReader that)
  {
    super(that);
  }

  @Override
  public AixStructReader cloneState()
  {
    return new PerfNetinterfaceReader(this);
  }

  @Override
  protected void copyValuesFromStruct(ByteBuffer source, LongBuffer output) throws PerformanceMonitorException
  {
    LongBuffer values = source.asLongBuffer();
    // Long 0 is skipped; limit 8 with position 1 leaves exactly seven longs, one per
    // CounterBehavior. The 64-byte struct holds exactly these eight longs, and the bulk put throws
    // BufferOverflowException if output has fewer than seven free slots.
    values.limit(8).position(1);
    output.put(values);
  }
}
