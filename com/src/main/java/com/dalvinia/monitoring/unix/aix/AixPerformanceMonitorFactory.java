package com.dalvinia.monitoring.unix.aix;

import com.aldelix.trainer.server.AIXSystem;
import com.aldelix.util.Debug;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.unix.LinuxRawCounter;
import com.dalvinia.monitoring.unix.LinuxStatSource;
import com.dalvinia.monitoring.unix.TimeStatSource;
import com.dalvinia.monitoring.unix.UnixPerformanceMonitor;
import com.dalvinia.util.threads.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

/**
 * Factory for creating UnixPerformanceMonitors that observe AIX machines.
 * 
 */
public abstract class AixPerformanceMonitorFactory
{
  // there is no AIX equivalent for any of the following:
  // cpu steal time
  // processes running
  // cache memory
  // disk weighted time in io
  // tcp established connections
  // tcp segments retransmitted
  private static EnumSet<LinuxRawCounter> getUnobtainableCounters()
  {
    // Counters with no AIX source; passing them to the monitor keeps it from expecting a value for
    // them.
    return EnumSet.of(
      LinuxRawCounter.CpuStealTime,
      LinuxRawCounter.ProcessesRunning,
      LinuxRawCounter.MemCache,
      LinuxRawCounter.DiskWeightedMillisecondsInIo,
      LinuxRawCounter.TcpEstablishedConnections,
      LinuxRawCounter.TcpSegmentsRetransmitted);
  }

  /**
   * Create a new UnixPerformanceMonitor that will monitor the given AIX system.
   * 
   * @param aix_system  the AIXSystem whose system parameters will be checked to determine how various counters
   *                    should behave
   * 
   * @return  the newly created UnixPerformanceMonitor
   * 
   * @throws PerformanceMonitorException  if the monitor cannot be created
   */
  public static UnixPerformanceMonitor createLiveMonitor(AIXSystem aix_system) throws PerformanceMonitorException
  {
    // The order of sources fixes the order in which their counter values are written, so readers
    // must not be reordered casually.
    List<LinuxStatSource> stat_sources = new ArrayList<LinuxStatSource>();
    // The time source comes first so each sample is stamped before any AIX struct is read.
    stat_sources.add(new TimeStatSource());

    stat_sources.add(new PerfCpuReader());

    // The collection and disk readers size or probe their native structs when built and may throw
    // IOException. Each failure is only logged, so the monitor still starts without those
    // counters.
    try
    {
      stat_sources.add(new PerfCpuCollectionReader());
    }
    catch(IOException e)
    {
      Debug.log.out("AixPerformanceMonitorFactory - unable to initialize perf cpu collection", e);
    }

    try
    {
      stat_sources.add(new PerfDiskCollectionReader());
    }
    catch(IOException e)
    {
      Debug.log.out("AixPerformanceMonitorFactory - unable to initialize perf disk collection", e);
    }

    try
    {
      stat_sources.add(new PerfDiskReader(aix_system));
    }
    catch(IOException e)
    {
      Debug.log.out("AixPerformanceMonitorFactory - unable to initialize perf disk total", e);
    }

    // These readers declare no IOException at construction, so they are added unconditionally.
    stat_sources.add(new PerfMemoryReader());
    stat_sources.add(new PerfNetinterfaceReader());
    stat_sources.add(new PerfTcpProtocolReader());
    stat_sources.add(new PerfPartitionReader());

    // The final argument "true" here versus "false" in the test monitor is the only flag that
    // differs between live and test creation, besides the thread group.
    return UnixPerformanceMonitor.createMonitor(ThreadUtils.getWpiUtilsGroup(), stat_sources, true, getUnobtainableCounters(), Collections.emptySet());
  }

  /**
   * Create a new UnixPerformanceMonitor that will read counter values out of binary files, instead of collecting live.
   * This method is useful for unit testing.
   * <P>
   * The returned UnixPerformanceMonitor will have test mode enabled.
   * 
   * @param time_stat_source  the source of simulated time values
   * @param source_dir        the directory containing the binary files read by the AixStructReaders
   * 
   * @return  the newly created UnixPerformanceMonitor
   * 
   * @throws PerformanceMonitorException  if the monitor cannot be created
   */
  public static UnixPerformanceMonitor createTestMonitor(LinuxStatSource time_stat_source, File source_dir) throws PerformanceMonitorException
  {
    // No thread group is given, and only the CPU, memory, network, TCP and partition readers are
    // built. Disk and collection counters are never present in a test monitor, and each file name
    // must exist under source_dir.
    UnixPerformanceMonitor monitor = UnixPerformanceMonitor.createMonitor(
      null,
      Arrays.asList(time_stat_source,
                    new PerfCpuReader(new FileBackedStruct(new File(source_dir, "perfcpu.bin"))),
                    new PerfMemoryReader(new FileBackedStruct(new File(source_dir, "perfmemory.bin"))),
                    new PerfNetinterfaceReader(new FileBackedStruct(new File(source_dir, "perfnet.bin"))),
                    new PerfTcpProtocolReader(new FileBackedStruct(new File(source_dir, "perfprotocol_tcp.bin"))),
                    new PerfPartitionReader(new FileBackedStruct(new File(source_dir, "perfpartition.bin")))),
      false,
      getUnobtainableCounters(),
      Collections.emptySet());
    // Test mode is switched on after creation, so createMonitor itself runs in normal mode.
    monitor.setTestMode(true);
    return monitor;
  }
}
