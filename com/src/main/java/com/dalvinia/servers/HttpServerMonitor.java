package com.dalvinia.servers;

import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.http.HttpMonitor;

/**
 * Supports HTTP sampling using an HttpMonitor obtained from the
 * manager's monitor pool; closing hands the monitor back to that pool.
 */
class HttpServerMonitor extends ServerSpmMonitor<HttpMonitor>
{
    /**
     * The given monitor is expected to come from the manager's pool.
     */
    public HttpServerMonitor(
            HttpServerMonitorConfiguration  configuration,
            HttpMonitor                     performanceMonitor)
    {
        super(configuration, performanceMonitor);
    }

    @Override
    protected void closePerformanceMonitor()
    throws PerformanceMonitorException
    {
        // The monitor goes back to the pool rather than being closed directly.
        _manager.getMonitorPool().closeMonitor(_performance_monitor);
    }    
}
