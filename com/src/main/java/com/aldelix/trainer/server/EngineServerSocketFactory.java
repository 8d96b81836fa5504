/*
 * Creates RMI server sockets bound to an optional local address, with a configurable backlog and
 * optional performance preferences. Instances are made through registerInstance, which records
 * each one in a static list. When a factory is deserialized, readResolve swaps in an equal
 * registered instance. createServerSocket logs a stack trace when it runs on a factory that
 * matches no registered one. Equality, and so that matching, depends on the address, backlog and
 * preferences.
 */
package com.aldelix.trainer.server;

import com.aldelix.util.Debug;
import com.dalvinia.util.Utils;

import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.rmi.server.RMIServerSocketFactory;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;

public class EngineServerSocketFactory implements RMIServerSocketFactory, Serializable
{
// *********************************************** Server socket factory implementation **************************************************

    private EngineServerSocketFactory(InetAddress bind_address)
    {
        _bind_address = bind_address;
    }

    public ServerSocket createServerSocket(int port) throws IOException
    {
        // contains uses equals, so an unregistered factory with the same settings as a registered
        // one is not reported.
        if(!LOCAL_FACTORIES.contains(this))
            Debug.log.out("EngineServerSocketFactory - operating on non-local factory", new Exception());

        try
        {
            // A null bind address makes the server socket accept on all local addresses.
            ServerSocket server_socket = new ServerSocket(port, _backlog, _bind_address);

            if(_performance_preferences != null)
                server_socket.setPerformancePreferences(_performance_preferences[0], _performance_preferences[1], _performance_preferences[2]);
            return server_socket;
        }
        catch (IOException e)
        {
            Debug.log.out("EngineServerSocketFactory - unable to open server socket on port " + port, e);
            throw e;
        }
    }

    public int hashCode()
    {
        // Arrays.hashCode gives 0 for a null preference array, matching equals, which treats two
        // null arrays as equal.
        return Utils.lookupHash(_bind_address) ^ getClass().hashCode() ^ Integer.rotateLeft(_backlog, 5) ^ Arrays.hashCode(_performance_preferences);
    }

    public boolean equals(Object cmp)
    {
        if(cmp == this)
            return true;
        if(!(cmp instanceof EngineServerSocketFactory))
            return false;

        EngineServerSocketFactory ss_cmp = (EngineServerSocketFactory)cmp;
        return Utils.equal(_bind_address, ss_cmp._bind_address) && Arrays.equals(_performance_preferences, ss_cmp._performance_preferences) && _backlog == ss_cmp._backlog;
    }

    // *************************************** Accessors ********************************************************

    public void setPerformancePreferences(int[] array_of_three_preferences)
    {
        // Null is accepted and clears the preferences. The array is stored without copying, so
        // later writes to it by the caller change what new server sockets get.
        if(array_of_three_preferences != null && array_of_three_preferences.length != 3)
            throw new IllegalArgumentException("Three preferences required, was instead supplied " + array_of_three_preferences.length);
        _performance_preferences = array_of_three_preferences;
     }

    public void setBacklog(int backlog_pref)
    {
        // Negative values become 0. ServerSocket treats a backlog of 0 or less as its own default,
        // so, for example, -5 and 0 behave alike.
        _backlog = Math.max(backlog_pref, 0);
    }

    public String getBindingAddressName() throws UnknownHostException
    {
        InetAddress addr = _bind_address;
        // With no bind address, the address of InetAddress.getLocalHost is reported instead, and
        // that lookup can throw UnknownHostException.
        if(addr == null)
            addr = InetAddress.getLocalHost();
        return addr.getHostAddress();
    }

    public InetAddress getBindingAddress()
    {
        return _bind_address;
    }

    // ******************************************* Singleton support ****************************************************

    private Object readResolve() throws ObjectStreamException
    {
        // Returns the first registered instance equal to this copy, so this side works with the
        // locally registered object. With no match, the deserialized copy itself is kept.
        for(EngineServerSocketFactory s_factory : LOCAL_FACTORIES)
        {
            if(equals(s_factory))
                return s_factory;
        }
        return this;
    }

    public static EngineServerSocketFactory registerInstance(String bind_address)
    {
        InetAddress parsed_addr = null;
        if(bind_address != null)
        {
            try
            {
                parsed_addr = InetAddress.getByName(bind_address);
            }
            catch (UnknownHostException e)
            {
                // A name that cannot be resolved is logged, and the factory is still created with
                // a null address, so it binds to all local addresses.
                Debug.log.out("EngineServerSocketFactory: unable to resolve address " + bind_address, e);
            }
        }

        EngineServerSocketFactory server_socket_factory = new EngineServerSocketFactory(parsed_addr);
        // Each call adds a new entry, even when an equal factory is already registered.
        LOCAL_FACTORIES.add(server_socket_factory);
        return server_socket_factory;
    }

    // **************************************************** State *******************************************************

    private int[] _performance_preferences = null;
    private int _backlog = 25;
    private final InetAddress _bind_address;

    private static final long serialVersionUID = -5001670154788150021L;
    private static final Collection<EngineServerSocketFactory> LOCAL_FACTORIES = new LinkedList<EngineServerSocketFactory>();
}
