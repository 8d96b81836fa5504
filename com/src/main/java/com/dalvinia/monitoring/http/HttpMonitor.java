/*
 * Wraps one HttpMonitorImp in its pool; replicate copies the whole pool, then asks the copy for
 * the monitor at this monitor's request URL, getting back a matching one or a new one.
 */
package com.dalvinia.monitoring.http;

import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.PooledMonitor;

public class HttpMonitor extends PooledMonitor<HttpMonitorImp, HttpMonitorPool>
{
	public HttpMonitor(HttpMonitorImp monitor_impl, HttpMonitorPool pool)
	{
		super(monitor_impl, pool);
	}

	public HttpMonitor replicate() throws PerformanceMonitorException
	{
		return getPool().replicate().getRemoteMonitor(getImplementation()._transaction.getRequest().getRequestLine().getUrl());
	}

	HttpMonitorImp getImplementation()
	{
		return _monitor;
	}
}
