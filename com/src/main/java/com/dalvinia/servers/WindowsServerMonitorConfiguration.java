/*
 * Describes a Windows server to monitor, identified by host name. The address is resolved lazily
 * and then used to fetch a WindowsMonitor from the manager's pool, from which a
 * WindowsServerMonitor is built. Equality compares resolved addresses where both sides have one
 * and host names otherwise.
 */
package com.dalvinia.servers;

import com.aldelix.win32.WindowsServices;
import com.dalvinia.monitoring.windows.WindowsMonitor;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class WindowsServerMonitorConfiguration
    extends ServerMonitorConfiguration
{
    WindowsServerMonitorConfiguration(String hostname)
    {
        // Rejecting null keeps _hostname usable by getHost, getMonitorString and equals.
        if (hostname == null)
            throw new NullPointerException();
        
        _hostname = hostname;
    }
    
    public WindowsServerMonitorConfiguration(InetAddress address)
    {
        this(address.getHostName());
        // Storing the given address means getAddress never has to look it up again.
        _address = address;
    }
    
    @Override
    protected ServerMonitor        createMonitor
        () throws Exception
    {
        return new WindowsServerMonitor
                (this,
                 getManager()
                    .getMonitorManager()
                    .getMonitorPool()
                       .getWindowsMonitor
                          (getAddress()));
    }
    
    @Override
    public String
        getHost()
    {
        return _hostname;
    }
    
    @Override
    String
        getMonitorString()
    {
        return _hostname;
    }
    
    private InetAddress getAddress()
        throws UnknownHostException
    {
        // Resolves the address once and caches it. If lookup throws UnknownHostException, _address
        // stays null, so a later call retries.
        if (_address == null)
            _address = InetAddress.getByName(_hostname);
        return _address;
    }
    
    @Override
    protected void testEnable
        ()
        throws Exception
    {
        // Runs in order: init, then resolve, then connect. Any failure propagates and marks the
        // test as failed.
        WindowsServices.winInit();
        // Test to see if we can get the InetAddress
        getAddress();
        // Test to see if we can get a connection
        WindowsMonitor.checkConnect(getHost());
    }
    
    @Override
    public int hashCode()
    {
        // Every instance returns the same hash. This keeps hashCode consistent with equals, which
        // may match on either address or host name.
        return getClass().hashCode() + 954;
    }
    
    @Override
    public boolean equals
        (Object obj)
    {
        if (!(obj instanceof WindowsServerMonitorConfiguration))
            return false;
        
        WindowsServerMonitorConfiguration o =
            (WindowsServerMonitorConfiguration)obj;
        
        // If either side is unresolved, host names decide. So a resolved and an unresolved config
        // for the same name compare equal.
        if ((_address != null) && (o._address != null))
            return _address.equals(o._address);
        
        return _hostname.equals(o._hostname);
    }
    
    private InetAddress _address = null;
    
    private final String _hostname;

    @Override
    public ServerMonitorType getServerMonitorType() {
        return ServerMonitorType.WINDOWS_DIRECT;
    }
}
