package com.dalvinia.servers;

import com.dalvinia.util.Duration;

import java.util.Queue;

/**
 * Holds sample transport until released and, before a test, waits for monitors to become ready,
 * disabling any still not ready after the deadline.
 */
class MonitorPauseController
implements RemoteAgentServerMonitor.SampleTransporterCommand, ServerMonitorConfigurationListener
{
    private final ServerMonitorManager _manager;

    MonitorPauseController( ServerMonitorManager manager)
    {
        if(null == manager)
            throw new NullPointerException();
        _manager = manager;
    }

    @Override
    public void execute()
    throws Exception
    {
        // Signals first so a waiting blockUntilMonitorsReady rechecks before this transporter
        // blocks.
        notifyChangeOccurred();
        blockUntilReleased();
    }

    /**
     * Once released, the gate stays open; nothing sets it paused again.
     */
    synchronized public void blockUntilReleased()
    throws InterruptedException
    { while(_paused) wait(); }

    synchronized public void releaseBlockedMonitors()
    {
        _paused = false;
        notifyAll();
    }

    public void blockUntilMonitorsReady(Duration max_wait_time)
    throws InterruptedException
    {
        // Registers before the first check so no state change between check and wait is missed.
        _manager._config_manager.addListener(this);
        Queue<ServerMonitorConfiguration> monitors = null;
        try {
            final long max_wait_end_time = System.currentTimeMillis() + max_wait_time.toMilliSeconds() ;
            do {
                monitors = _manager.getMonitorsNotCurrentlyReady();
                // Returns as soon as every monitor is ready; the disable loop below runs only
                // after a timeout.
                if(monitors.isEmpty())
                    return;
            } while(waitForChange(max_wait_end_time));
        } finally {
            _manager._config_manager.removeListener(this);
        }
        // At this point we accepted the assumption that we had waited long enough.
        ServerMonitorConfiguration config;
        // Monitors still not ready when the deadline passed are force-disabled.
        while(null != (config = monitors.poll())) {
            config.forceDisabled();
        }
    }

    /**
     * Waits until we're notified of a change, or until the given timeout expires.
     * @param max_wait_end_time System time in milliseconds at which we should stop waiting.
     * @return True if we got a change notification, false if we timed out waiting.
     * @throws InterruptedException If we're interrupted while waiting for changes.
     */
    private boolean waitForChange(long max_wait_end_time)
    throws InterruptedException
    {
        long duration;
        synchronized(_change_lock) {
            // Loops to absorb spurious wakeups; a wait of zero would block forever, so only
            // positive durations are used.
            while(!_changed && (duration = max_wait_end_time - System.currentTimeMillis()) > 0)
                _change_lock.wait(duration);
            boolean rval = _changed;
            // The flag is consumed, so one change triggers one recheck.
            _changed = false;
            return rval;
        }
    }

    private void notifyChangeOccurred()
    {
        synchronized(_change_lock) {
            _changed = true;
            _change_lock.notify();
        }
    }

    @Override
    public void configurationAdded(ServerMonitorConfiguration configuration) {}

    @Override
    public void configurationRemoved(ServerMonitorConfiguration configuration) {}

    @Override
    public void configurationStateChanged( ServerMonitorConfiguration configuration)
    { notifyChangeOccurred(); }

    private boolean _paused = true;
    private boolean _changed = false;
    private final Object _change_lock = new Object();
}
