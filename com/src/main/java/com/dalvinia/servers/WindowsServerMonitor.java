/*
 * Pairs a Windows server configuration with a WindowsMonitor, and hands that monitor back to the
 * manager's monitor pool when closed.
 */
package com.dalvinia.servers;

import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.windows.WindowsMonitor;

class WindowsServerMonitor extends ServerSpmMonitor<WindowsMonitor>
{
    WindowsServerMonitor(WindowsServerMonitorConfiguration config,
                         WindowsMonitor wm)
    {
        super(config, wm);
    }
    
    protected void closePerformanceMonitor()
        throws PerformanceMonitorException
    {
        // Closes the inherited _performance_monitor through the pool held by _manager, not by
        // calling the monitor directly.
        _manager.getMonitorPool().closeMonitor(_performance_monitor);
    }
}
