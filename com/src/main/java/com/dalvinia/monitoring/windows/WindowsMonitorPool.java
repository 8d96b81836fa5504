package com.dalvinia.monitoring.windows;

import com.dalvinia.monitoring.CounterDescriptor;
import com.dalvinia.monitoring.MonitorPool;
import com.dalvinia.monitoring.PerformanceMonitorException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A pool of windows monitors which share a single performance query.
 */
public final class WindowsMonitorPool
extends MonitorPool<WindowsMonitorImp, WindowsMonitor, InetAddress>
{
  /** Value returned from getPdhVersion for Windows NT 4.0 */
  public static final int PDH_VERSION_WINNT4 = 0x0400;
  /** Value returned from getPdhVersion for Win2000 */
  public static final int PDH_VERSION_WIN2000 = 0x0500;
  /** Value returned from getPdhVersion for Win XP (and Win 2003 server) */
  public static final int PDH_VERSION_WINXP = 0x0503;

  /**
   * Shared among all pools, giving each collector thread name its own number.
   */
  private static final AtomicInteger QUERY_COUNTER = new AtomicInteger();

  /**
   * Create a windows performance monitor pool
   *
   * @throws PdhException if the pdh library is not found, or fails to open
   */
  public WindowsMonitorPool( ThreadGroup parent )
  throws PdhException
  {
    // One query per windows monitor pool
    super( "Windows Performance Data Collector "
          ,QUERY_COUNTER
          ,parent
          ,new PerformanceQuery( parent ) );
  }

  public WindowsMonitorPool replicate()
  throws PerformanceMonitorException
  {
    // A fresh query on the same thread group; counters must be rebuilt against its handle.
    WindowsMonitorPool monitor_pool = new WindowsMonitorPool(this._data_collector.getThreadFactory().getThreadGroup());

    // Lock order is new pool, then source pool; taking them in another order elsewhere risks
    // deadlock.
    synchronized( monitor_pool._data_collector.getStartStopLock() )
    {
      try
      {
        synchronized( _data_collector.getStartStopLock() )
        {
          List<CounterDescriptor> to = new ArrayList<CounterDescriptor>( 30 );

          for ( WindowsMonitor from_monitor : _monitors )
          {
            WindowsMonitorImp new_monitor_raw = new WindowsMonitorImp( monitor_pool._data_collector, from_monitor.getImplementation() );

            monitor_pool.addMonitor( new WindowsMonitor( new_monitor_raw, monitor_pool ) );

            // Copy the active counters of the source monitor into the new monitor
            new_monitor_raw.setActiveCounters( to, from_monitor.loadActiveCounters( to ) );
            // The scratch list is reused for each monitor, so it must be emptied between loads.
            to.clear();
          }
        }
      }
      catch ( PerformanceMonitorException ignore )
      {
        // Drops any half-built monitors before passing the failure on.
        monitor_pool.close();
        throw ignore;
      }
    }

    return monitor_pool;
  }

  /**
   * Create a monitor which collects data from the local computer
   *
   * @return WindowsMonitor
   */
  public WindowsMonitor getLocalMonitor()
  throws PerformanceMonitorException
  {
    return this.getRemoteMonitor(null);
  }

  /**
   * Construct a new performance monitor on a given system or return an existing one for that host.
   *
   * @param host - the host to which to connect, null for the local host
   *
   * @return Monitor - The newly created Monitor
   *
   * @throws PerformanceMonitorException probably means the given host can't be found over the network, maybe its down?
   */
  @Override
  public WindowsMonitor getRemoteMonitor( InetAddress host )
  throws PerformanceMonitorException
  {
    try
    {
      InetAddress target = host;

      // null and the local address map to one monitor, as the lookup compares resolved addresses.
      if ( target == null )
        target = InetAddress.getLocalHost();

      synchronized( _data_collector.getStartStopLock() )
      {
        for ( WindowsMonitor find_monitoring_existing_host : _monitors )
        {
          if ( target.equals( find_monitoring_existing_host.getHost() ) )
            return find_monitoring_existing_host;
        }

        // Passes the original host, so a null request keeps a null PDH name.
        WindowsMonitorImp new_monitor_raw = WindowsMonitorImp.createMonitor( _data_collector, host );

        // Prepare the collector implementation settings before making it accessible for use
        new_monitor_raw.prepareForUse();

        WindowsMonitor new_monitor = new WindowsMonitor( new_monitor_raw, this );

        this.addMonitor( new_monitor );

        return new_monitor;
      }
    }
    catch( UnknownHostException caught )
    {
      throw new PerformanceMonitorException( caught );
    }
  }

  /**
   * The value is actually determined from major times 256 plus minor
   *
   */
  public static native int getPdhVersion();
}
