/*
 * Groups HTTP monitors that share one RequestInitiator task and its client. getRemoteMonitor
 * returns an existing monitor whose request equals a freshly built GET, or adds a new one.
 * replicate builds a new pool with the same requests and active counters.
 */
package com.dalvinia.monitoring.http;

import com.aldelix.util.Debug;
import com.dalvinia.monitoring.MonitorPool;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpUrl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class HttpMonitorPool extends MonitorPool<HttpMonitorImp, HttpMonitor, HttpUrl>
{
	public HttpMonitorPool(ThreadGroup group)
	{
		super("Http Performance Status Requester", NAME_COUNTER, group, new RequestInitiator(group));
	}

	public HttpMonitor getRemoteMonitor(HttpUrl url)
	{
		boolean behind_proxy;
		try
		{
			// The proxy lookup decides which GET form is built; any exception falls back to the
			// direct form.
			behind_proxy = ((RequestInitiator)_data_collector.getTask()).
			_client.getContext().getProxyCalculator().
				getProxyAddress(url.getHost(), url.toString()) != null;
		}
		catch(Exception e)
		{
			Debug.log.out("HttpMonitorPool: Unable to determine proxy for " + url + " continuing without proxy", e);
			behind_proxy = false;
		}
		HttpRequest req = HttpRequestFactory.createGET(url, behind_proxy);
		//If there is already a monitor with an equal transaction, return it; otherwise, create a new one.
		synchronized (_data_collector.getStartStopLock())
		{
			// Search and add run under the start/stop lock, so two callers asking for equal
			// requests cannot both create a monitor.
			for (HttpMonitor mon: _monitors)
			{
				if (mon.getImplementation()._transaction.getRequest().equals(req))
					return mon;
			}
			HttpMonitorImp mon_imp = new HttpMonitorImp(_data_collector, req);
			HttpMonitor mon = new HttpMonitor(mon_imp, this);
			addMonitor(mon);

			return mon;
		}
	}

	public HttpMonitorPool replicate() throws PerformanceMonitorException
	{
		//replicate counters setting in the monitor imp in the new pool
		final HttpMonitorPool pool = new HttpMonitorPool(_data_collector.getThreadFactory().getThreadGroup());
		// The new pool's lock is taken before this pool's lock.
		synchronized (pool._data_collector.getStartStopLock())
		{
			try
			{

				synchronized (_data_collector.getStartStopLock())
				{
					// One list is reused: loadActiveCounters fills it, setActiveCounters applies
					// it to the copy, and it is cleared before the next monitor.
					List active_counters = new ArrayList(30);
					for (HttpMonitor mon : _monitors)
					{
						HttpMonitorImp mon_imp = new HttpMonitorImp(pool._data_collector, mon.getImplementation()._transaction.getRequest());
						pool.addMonitor(new HttpMonitor(mon_imp, pool));
						mon_imp.setActiveCounters(active_counters, mon.loadActiveCounters(active_counters));
						active_counters.clear();
					}
				}
			}
			catch (PerformanceMonitorException e)
			{
				// On failure the partly built pool is closed before the exception is rethrown.
				pool.close();
				throw e;
			}
		}
		return pool;
	}

	private static final AtomicInteger NAME_COUNTER = new AtomicInteger();
}
