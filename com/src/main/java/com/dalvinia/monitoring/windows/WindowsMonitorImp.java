/*
 * Ties one Windows host to a system performance monitor whose samples come from the collection
 * runner's PerformanceQuery task. createMonitor sets the host name passed to PDH, and the private
 * constructor looks up the NLS naming rule for that name. The copy constructor reuses a parent's
 * host, name and rule but attaches to a different runner. Counter list changes and update events
 * are forwarded to the query, and native counter code reads its handle through getQueryHandle.
 */
package com.dalvinia.monitoring.windows;

import com.dalvinia.datamodel.metrics.CustomizableMetricDefinition;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.monitoring.CounterUpdateEvent;
import com.dalvinia.monitoring.DataCollectionRunner;
import com.dalvinia.monitoring.DataCounter;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.SystemPerformanceMonitorImp;
import com.dalvinia.util.threads.PeriodicTask;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class WindowsMonitorImp
extends SystemPerformanceMonitorImp
{
  private final InetAddress _host;
  private final String _hostname;
  /**
   * Looked up once from the PDH host name; copies made by the copy constructor share the same rule
   * instead of looking it up again.
   */
  private final NlsLookupRule _name_lookup_rule;

  /**
   * Create a windows performance monitor
   *
   * @param source
   * @param host
   * @param hostName
   * @throws PerformanceMonitorException
   */
  private WindowsMonitorImp(DataCollectionRunner<? extends PeriodicTask> source, InetAddress host, String hostName)
  throws PerformanceMonitorException
  {
    super(source);

    _hostname = hostName;
    _host = host;

    try
    {
      // An IOException from the lookup is wrapped, so callers only ever see
      // PerformanceMonitorException from this constructor.
      _name_lookup_rule = NlsLookupRule.getRule( _hostname );
    }
    catch ( IOException ioe )
    {
      throw new PerformanceMonitorException( ioe );
    }
  }

  /**
   * Used when a pool is replicated: host, PDH name and rule come from the parent, so no lookup or
   * IOException can occur here, while collection goes through the new source runner.
   */
  WindowsMonitorImp( DataCollectionRunner<? extends PeriodicTask> source, WindowsMonitorImp parent )
  {
    super( source );

    _hostname = parent._hostname;
    _host = parent._host;
    _name_lookup_rule = parent._name_lookup_rule;
  }

  /**
   * @see com.dalvinia.monitoring.SystemPerformanceMonitorImp#submitPerformanceDataEvent(com.dalvinia.monitoring.CounterUpdateEvent)
   */
  @Override
  protected
  void submitPerformanceDataEvent( CounterUpdateEvent pdde )
  {
    this.getQuery().submitPerformanceDataEvent( pdde );
  }

  /**
   * @see com.dalvinia.monitoring.Monitor#handleCounterListUpdate()
   */
  @Override
  protected void handleCounterListUpdate()
  {
    super.handleCounterListUpdate();

    try
    {
      // The query is rebuilt only after the base class has updated its counter list; a
      // PdhException becomes a counter failure event instead of being thrown.
      this.getQuery().updateCounters();
    }
    catch( PdhException ignore )
    {
      this.submitCounterFailureEvent( ignore );
    }
  }

  @Override
  protected ByteBuffer allocateBuffer( int size_hint )
  {
    // No cache here, the calls into the PDH dll require direct buffers
    return ByteBuffer.allocateDirect( size_hint ).order( ByteOrder.nativeOrder() );
  }

  /**
   * Returns the machine name passed to PDH, null for the local host
   *
   */
  public String getPdhHostName()
  {
    return _hostname;
  }

  public NlsLookupRule getNlsNamingRule()
  {
    return _name_lookup_rule;
  }

  /**
   * Returns the host reference.
   *
   * @return InetAddress
   */
  public InetAddress getHost()
  {
    return _host;
  }

  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString()
  {
    return _host.getHostName();
  }

  long getQueryHandle()
  {
    // WindowsPerformanceCounter reads this handle when it is created and rejects a value of zero.
    return getQuery()._handle;
  }

  private PerformanceQuery getQuery()
  {
    // The cast requires the runner's task to be a PerformanceQuery; WindowsMonitorPool builds its
    // runner with one.
    return (PerformanceQuery)_data_collector.getTask();
  }

  @Override
  protected void prepareCounter( DataCounter add_to )
  throws PerformanceMonitorException
  {
    super.prepareCounter( add_to );

    if ( add_to instanceof WindowsPerformanceCounter )
    {
      MetricDefinition definition = add_to._counterid.getMetricDefinition();

      // Only customizable definitions of Windows counters get PDH's explain text as their
      // description; getInfo(true) asks for that text, and other counters keep their description.
      if ( definition instanceof CustomizableMetricDefinition )
      {
        PerformanceCounterInfo counter_info = ((WindowsPerformanceCounter)add_to).getInfo( true );

        ((CustomizableMetricDefinition)definition).setDescription( counter_info.getExplainText() );
      }
    }
  }

  /**
   *
   * @param source
   * @param host the host to connect to, null for the local host
   * @return WindowsMonitorImp
   *
   * @throws UnknownHostException
   * @throws PerformanceMonitorException
   */
  public static WindowsMonitorImp createMonitor( DataCollectionRunner<? extends PeriodicTask> source, InetAddress host )
  throws UnknownHostException, PerformanceMonitorException
  {
    // For a null host the PDH name stays null while _host becomes InetAddress.getLocalHost(), so
    // getHost and toString still return the local machine.
    String host_name = null;

    if ( host != null )
      host_name = host.getHostName();
    else
      host = InetAddress.getLocalHost();

    return new WindowsMonitorImp( source, host, host_name );
  }
}
