/*
 * Holds one engine's configuration and ties it to the playback machinery through its manager. The
 * engine counts as enabled exactly when a monitor is set. enable and disable delegate to the
 * manager's playback manager, and createAndSetMonitor installs a monitor only after it validates
 * for playback, while destroyProvider destroys and clears it. Subclasses supply the engine name,
 * the remote connection and application control.
 */
package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.server.iPlaybackEngine;
import com.aldelix.util.TextFactory;
import com.dalvinia.agent.IAgentApplication;
import com.dalvinia.trainer.model.TestcaseType;
import com.dalvinia.util.Version;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;

public abstract class EngineConfiguration
{    
    /**
     * Replacing the manager first asks the previous one to destroy this configuration, even when
     * the same manager is set again.
     */
    protected synchronized void setConfigurationManager (EngineConfigurationManager cmgr)
    {
        if (_manager != null)
            _manager.destroyConfiguration (this);
        _manager = cmgr;
    }
    
    protected EngineConfigurationManager getConfigurationManager ()
    {
        return _manager;
    }
    
    public Version getVersion ()
    {
        return _version;
    }
    
    void setVersion (Version version)
    {
        _version = version;
    }
    
    public abstract IAgentApplication getApplicationControl () throws RemoteException, NotBoundException;
    
    public boolean isEnabled ()
    {
        return (_monitor != null);
    }
    
    /**
     * Does nothing when a monitor already exists; otherwise activation goes through the manager's
     * playback manager, and a configuration with no manager throws NullPointerException.
     */
    public synchronized void enable () throws Exception
    {
        if (isEnabled())
            return;
        _manager.getPlaybackManager().activate (this);
    }
    
    public synchronized void disable ()
    {
        if (!isEnabled())
            return;
        _manager.getPlaybackManager().deactivate (this);
    }
    
    protected EngineMonitor createMonitor ()
    {
        return new EngineMonitor (this);
    }
    
    /**
     * If validation fails, the new monitor is destroyed and the error rethrown with _monitor
     * unchanged; success sets the monitor and marks the configuration as enabled at least once.
     */
    EngineMonitor createAndSetMonitor () throws Exception
    {
        EngineMonitor monitor = createMonitor();
        try
        { monitor.validateForPlayback(); }
        catch (Exception error)
        {
            monitor.destroy();
            throw error;
        }
        _monitor = monitor;
        _has_enabled_at_least_once = true;
        return monitor;
    }
    
    protected abstract iPlaybackEngine connectToEngine () throws RemoteException, NotBoundException;
    
    protected void destroyProvider ()
    {
        if (_monitor != null)
        {
            _monitor.destroy();
            _monitor = null;
        }
    }
    
    // Indicates that this engine configuration should automatically
    // be activated on the playback controller.
    public boolean shouldAutomaticallyEnable ()
    {
        return _auto_enable;
    }
    
    public void setAutoEnable (boolean allow_activation)
    {
        _auto_enable = allow_activation;
    }
    
    public EngineMonitor getMonitor ()
    {
        return _monitor;
    }
    
    public abstract String getEngineName ();
    
    public String getDisplayName ()
    {
        return getEngineName();
    }
    
    /**
     * Shutting down is the same as disabling, so an inactive configuration is left as it is.
     */
    protected void initiateShutdown ()
    {
        disable();
    }
    
    public String getStatusDescription ()
    {
        if (isEnabled())
            return TextFactory.getText ("active");
        else
            return TextFactory.getText ("inactive");
    }
    
    public TestcaseType getOptimalTestcaseExecutionType ()
    {
        return null;
    }
    
    /* 
        Returns whether the engine has ever previously been enabled, in the past.
    */
    
    public boolean hasEnabledAtLeastOnce ()
    {
        return _has_enabled_at_least_once;
    }
    
    private EngineConfigurationManager _manager = null;
    private volatile boolean _auto_enable = false;
    private volatile Version _version = null;
    /**
     * A non-null monitor defines the enabled state; volatile lets isEnabled read it without
     * holding the lock.
     */
    protected volatile EngineMonitor _monitor = null;
    /**
     * Set only on successful monitor creation and never cleared, so it stays true after later
     * disables.
     */
    private volatile boolean _has_enabled_at_least_once = false;
}
