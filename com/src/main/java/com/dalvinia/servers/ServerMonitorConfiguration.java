package com.dalvinia.servers;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;

import java.util.concurrent.locks.Lock;

/**
 * 
 *         Class used to encapsulate the properties of a monitor configuration,
 *         as well as to identify a configuration as enabled (or not) for
 *         monitoring.
 */

public abstract class ServerMonitorConfiguration
{
    /**
     * @return Host name or IP address associated with this monitor
     */

    public abstract String getHost();

    /**
     * Called when an enable action demands a monitor object be created. The
     * monitor must be created before any data collection can occur.
     * 
     * @return Monitoring object that can assume responsibility for collecting
     *         counters
     * 
     * @throws java.lang.Exception
     */

    protected abstract ServerMonitor createMonitor() throws Exception;

    /**
     * @return If true this monitor supports an advanced mode of monitoring
     */
    public boolean isAdvancedCapable()
    {
        return false;
    }

    /**
     * Sets advanced mode
     */
    public void setAdvancedMode(boolean advancedMode)
    {
        Debug.log.out("ServerMonitorConfiguration - tried to setAdvancedMode on an unsupported monitor.");
    }

    /**
     * @return If true this configuration is set to an advancedMode
     */
    public boolean getAdvancedMode()
    {
        return false;
    }

    /**
     * @return Internal representation of this monitor suitable for storage in a
     *         file
     */

    abstract String getMonitorString();

    /**
     * Enables this configuration. While holding the manager's background
     * operation lock, the monitor object is created if background operation
     * is enabled; otherwise only a test enable is performed. Listeners are
     * notified outside the locks.
     **/

    public void enable()
            throws Exception
    {
        ServerMonitorConfigurationManager manager;

        if (DEBUG_ENABLE == true)
        {
            Debug.log.out("ServerMonitorConfiguration.enableMonitor(" + getHost()
                    + ") enabling configuration");
        }

        manager = null;

        // The manager is read under the monitor lock, but the background lock is taken outside it,
        // so the two locks are never held in reverse order.
        synchronized (this)
        {
            manager = _manager;

            if (manager == null)
                throw (new IllegalStateException("Configuration is unmanaged"));

            if (isEnabled() == true)
                return;
        }

        Lock background_op_lock;

        background_op_lock = manager.getBackgroundOperationLock();

        // Interruptible so a waiting enable can be cancelled; an interrupt propagates as
        // InterruptedException.
        background_op_lock.lockInterruptibly();
        try
        {
            boolean background_op_enabled;

            background_op_enabled = manager.isBackgroundOperationEnabled();

            synchronized (this)
            {
                // Recheck after waiting: the configuration may have been moved to another manager
                // or enabled in the meantime.
                if (manager != _manager)
                    throw (new ConcurrentEnableRequestException(
                            "Configuration removed during enable request"));

                if (isEnabled() == true)
                    return;

                if (background_op_enabled == true)
                {
                    // If createMonitor or testEnable throws, _enabled stays false and no listener
                    // is told.
                    enableMonitor();
                }
                else
                {
                    testEnable();
                }

                _enabled = true;
            }
        }
        finally
        {
            background_op_lock.unlock();
        }

        if (DEBUG_ENABLE == true)
        {
            Debug.log.out("ServerMonitorConfiguration.enableMonitor(" + getHost()
                    + ") enabled configuration");
        }

        // Listeners are notified outside all locks, as the listener interface requires.
        manager._listener.configurationStateChanged(this);

    }

    /**
     * Creates the monitor object, if not already present, and enables it with
     * the monitor manager
     */

    synchronized void enableMonitor()
            throws Exception
    {
        if (_monitor != null)
            return;

        if (DEBUG_ENABLE == true)
        {
            Debug.log.out("ServerMonitorConfiguration.enableMonitor("
                    + getHost() + ") creating monitor");
        }

        ServerMonitorManager monitor_mgr;
        ServerMonitor monitor;

        monitor_mgr = _manager.getMonitorManager();

        monitor = createMonitor();

        // The monitor is stored only after the manager accepts it, so a failed enable leaves
        // _monitor null.
        monitor_mgr.enable(monitor);

        _monitor = monitor;

        if (DEBUG_ENABLE == true)
        {
            Debug.log.out("ServerMonitorConfiguration.enableMonitor("
                    + getHost() + ") created monitor");
        }
    }

    /**
     * @return Monitor associated with this configuration, or null if none does
     *         exist (if the configuration is disabled or the monitor hasn't
     *         been created)
     */

    public synchronized ServerMonitor getMonitor()
    {
        return (_monitor);
    }

    /**
     * Verifies that this configuration can be enabled; used instead of
     * creating a monitor when background operation is disabled.
     */

    protected abstract void testEnable()
        throws Exception;

    /** Disables monitoring */

    public void disable()
    {
        forceDisabled();
    }

    /**
     * Forces the configuration into a disabled state, disabling its monitor
     * and notifying the manager's listener
     */

    protected void forceDisabled()
    {
        ServerMonitorConfigurationManager manager;

        manager = null;

        synchronized (this)
        {
            // Disabling an already disabled configuration does nothing and sends no notification.
            if (isEnabled() == false)
                return;

            manager = _manager;

            disableMonitor();

            _enabled = false;
        }

        // The manager was read under the lock so the listener is taken from the manager the
        // configuration belonged to when disabled.
        manager._listener.configurationStateChanged(this);
    }

    /**
     * Disables the corresponding monitor object, if it exists.
     */

    synchronized void disableMonitor()
    {

        ServerMonitor monitor;

        monitor = _monitor;

        if (monitor == null)
            return;

        _monitor = null;

        _manager.getMonitorManager().disable(monitor);
    }

    /**
     * @return true iff this configuration has been enabled for monitoring
     */

    public final boolean isEnabled()
    {
        return (_enabled);
    }

    /**
     * Method used internally to associate this monitor with its manager
     */

    void setManager(ServerMonitorConfigurationManager manager)
    {
        ServerMonitorConfigurationManager old_manager;

        old_manager = null;

        while (true)
        {
            synchronized (this)
            {
                if (_manager == manager)
                    return;

                // Moving to another manager always disables first, so a configuration is never enabled
                // under a manager it left.
                if (isEnabled() == false)
                {
                    old_manager = _manager;

                    _manager = manager;

                    break;
                }
            }

            // Disabled outside this lock so the listener is notified outside all locks.
            forceDisabled();
        }

        // Removal from the old manager happens outside this lock.
        if (old_manager != null)
        {
            old_manager.removeConfiguration(this);
        }
    }

    /**
     * @return Manager associated with this monitor
     */

    synchronized ServerMonitorConfigurationManager getManager()
    {
        return (_manager);
    }

    private ServerMonitor _monitor = null;

    private volatile boolean _enabled = false;

    private ServerMonitorConfigurationManager _manager = null;

    public static boolean DEBUG_ENABLE =
            DebugProperties.getDebugState("ServerMonitorConfiguration.enable");
    
    public abstract ServerMonitorType getServerMonitorType();
}
