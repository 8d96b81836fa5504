package com.dalvinia.monitoring.windows;

import com.dalvinia.monitoring.CounterSetDetail;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.PooledMonitor;

import java.net.InetAddress;
import java.util.List;

/**
 * A monitor subclass which references a windows performance monitor implementation.
 * The actual work is carried out in the monitor implementation.
 *
 */
public final class WindowsMonitor
  extends PooledMonitor<WindowsMonitorImp, WindowsMonitorPool>
{
  /**
   * Create a windows performance monitor
   *
   */
  WindowsMonitor( WindowsMonitorImp monitor, WindowsMonitorPool pool )
  {
    super( monitor, pool );
  }

  /**
   * Clones this data collection session
   *
   * @see com.dalvinia.monitoring.Monitor#replicate()
   */
  @Override
  public WindowsMonitor replicate()
  throws PerformanceMonitorException
  {
    WindowsMonitorPool pool = this.getPool();

    // Builds a whole new pool with copies of every monitor and returns the one for this host; the
    // other copies stay owned by the new pool.
    return pool.replicate().getRemoteMonitor( this.getHost() );
  }

  /**
   * Returns the implementation reference
   *
   */
  WindowsMonitorImp getImplementation()
  {
    return _monitor;
  }

  public static native void checkConnect( String host )
  throws PdhException;

  /**
   * Get the object types for a given PDH machine name
   *
   * @param detail the detail value used to filter the result
   * @param localized_names
   * @return List<String>
   *
   * @throws PdhException
   */
  public List<String> getAvailableObjects( CounterSetDetail detail, boolean localized_names )
  throws PdhException
  {
    // A null PDH host name means the local machine.
    return getAvailableObjects( this.getPdhHostName(), detail._pdh_detail_value, localized_names );
  }

  /**
   * Get the objects using the provided name and detail
   *
   * @param machine_name name resolvable to a hostname/ip
   * @param pdh_detail one of the PERF_DETAIL values
   * @param localized_names
   * @return List
   *
   * @throws PdhException
   */
  private static native List<String> getAvailableObjects( String machine_name, int pdh_detail, boolean localized_names )
  throws PdhException;

  /**
   * Get a list of items which are supported by the named object and its detail
   *
   * @param object_name
   * @param types
   * @param subitem_detail a detail value to filter the result on
   * @return List<String>
   *
   * @throws PdhException
   */
  public List<String> getAvailableObjectItems( String object_name, List<String> types, CounterSetDetail subitem_detail )
  throws PdhException
  {
    // Queries the host again on each call; the result is not cached.
    return getAvailableObjectItems( this.getPdhHostName(), object_name, types, subitem_detail._pdh_detail_value );
  }

  private static native List<String> getAvailableObjectItems( String machine_name, String object_name, List<String> types, int subitem_detail );

  /**
   * Convenience method to access the host stored in the monitor
   *
   */
  public InetAddress getHost()
  {
    // Never null; a local monitor holds the local host address.
    return _monitor.getHost();
  }

  /**
   * Returns the raw machine_name value to pass to PDH.DLL methods
   *
   */
  String getPdhHostName()
  {
    return _monitor.getPdhHostName();
  }
}
