/*
 * Creates the client-side sockets that RMI uses to reach remote Engines. Each socket gets
 * per-factory performance preferences, a read timeout, keep-alive and no-delay, plus an optional
 * proxy and host-name override. The timeout and preferences are serialized with the factory, but
 * the proxy and host overrides are not. Instead they are taken from inheritable thread-local
 * defaults when a factory is deserialized, so a caller sets them with
 * setDefaultConnectionForIncomingFactory before the factory arrives and calls restore on the
 * returned handle afterwards. createSocket applies the overrides and hands off to
 * establishConnection, which snapshots the settings under the object lock, connects and tunes the
 * socket.
 */
package com.aldelix.trainer.server;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.hostname.HostnameResolver;
import com.dalvinia.net.hostname.LocalHostnameResolverFactory;
import com.dalvinia.util.Duration;
import com.dalvinia.util.Utils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketException;
import java.rmi.server.RMIClientSocketFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 *
 *  This is a socket factory that allows individual sockets inside the Engine RMI registry
 * connections to be tagged with additional features such as recv/send timeouts,
 * Internet performance profiles (SocketPerformancePreferences), and arbitrary proxy
 * classes or host naming and resolution (SocketAddress / InetSocketAddress).
 */
public class EngineClientSocketFactory implements RMIClientSocketFactory, Serializable
{
    // ************************************ RMI client socket factory **************************************

    public Socket createSocket(String host, int port) throws IOException
    {
        if(DEBUG_CONNECT_REQUESTS)
            Debug.log.out(this + ".createSocket - initiating socket to " + host + ":" + port + ", using overrides: proxy=" + _proxy_override + ", host=" + _host_override);

        // A host override replaces whatever host RMI supplies, so every socket from this factory
        // goes to the same host and only the port varies.
        if(_host_override != null)
            host = _host_override;

        Proxy proxy = Proxy.NO_PROXY;
        if(_proxy_override != null)
            proxy = _proxy_override;

        try
        {
            return establishConnection(proxy, host, port);
        }
        catch (IOException e)
        {
            // Failures are logged only under the debug flag, but they are always rethrown so RMI
            // sees the original IOException.
            if(DEBUG_RETHROW_CONNECTION_ERRORS)
                Debug.log.out(this + " - unable to establish socket to " + host + ":" + port, e);
            throw e;
        }
    }

    private Socket establishConnection(Proxy proxy, String host, int port) throws IOException
    {
        Socket sock = new Socket(proxy);

        /* Extract all socket settings in one safe sweep */
        final int perf_pref_connect;
        final int perf_pref_latency;
        final int perf_pref_bandwth;
        final int timeout;
        // Copying the four settings in one synchronized block keeps a concurrent
        // setPerformancePreferences or setSocketTimeoutMs from giving this socket a mix of old and
        // new values.
        synchronized (this)
        {
            perf_pref_connect = _perf_pref_connect;
            perf_pref_latency = _perf_pref_latency;
            perf_pref_bandwth = _perf_pref_bandwth;
            timeout           = _socket_timeout;
        }

        // Preferences are applied before connect, since Socket ignores them once the socket is
        // connected.
        sock.setPerformancePreferences(perf_pref_connect, perf_pref_latency, perf_pref_bandwth);

        /* Through a proxy the host name is left unresolved for the proxy to handle; direct connections
         * resolve the name locally. */
        InetSocketAddress target_address;
        if(proxy.type() != Proxy.Type.DIRECT)
            target_address = InetSocketAddress.createUnresolved(host, port);
        else
        {
            InetAddress addr = getHostnameResolver().getAddress(host);
            target_address = new InetSocketAddress(addr, port);
        }

        sock.connect(target_address);

        try
        {
            // These options are set only after connect. If one fails, the error is logged and the
            // socket is still returned without the later options; for example, a failing
            // setKeepAlive leaves the timeout unset.
            sock.setKeepAlive(true);
            sock.setTcpNoDelay(true);
            sock.setSoTimeout(timeout);
        }
        catch (SocketException e)
        {
            Debug.log.out(this + "- error setting socket connectivity features", e);
        }

        return sock;
    }

    // ****************************************** Accessors ************************************************

    public synchronized void setPerformancePreferences(int connectionTime, int latency, int bandwidth)
    {
        _perf_pref_connect = connectionTime;
        _perf_pref_latency = latency;
        _perf_pref_bandwth = bandwidth;
    }

    public synchronized int getSocketTimeout()
    {
        return _socket_timeout;
    }

    public synchronized void setSocketTimeoutMs(int timeout_ms)
    {
        // Negative values are rejected, and 0 disables the read timeout. The value applies to
        // sockets created afterwards; sockets already open keep the value they were given.
        if(timeout_ms < 0)
            throw new IllegalArgumentException(Integer.toString(timeout_ms));
        _socket_timeout = timeout_ms;
    }

    public void setSocketTimeout(Duration timeout_duration)
    {
        // The millisecond count is narrowed to int before the range check, so a duration past
        // Integer.MAX_VALUE milliseconds wraps and may be rejected as negative.
        setSocketTimeoutMs((int)timeout_duration.toMilliSeconds());
    }

    /** Sets a proxy that will be used to connect to remote Engines. With a non-direct proxy the host name is
     * passed unresolved; with Proxy.NO_PROXY the name is resolved locally.
     *
     * @param proxy proxy tunnel to take to their destination
     */
    public void setProxy(Proxy proxy)
    {
        // This is not synchronized and not serialized. The value applies to sockets made by this
        // instance from now on, and a deserialized copy gets the thread-local default instead.
        _proxy_override = proxy;
    }


    // ********************************* Object functions **************************************

    public boolean equals(Object cmp)
    {
        if(cmp == this)
            return true;
        if(!(cmp instanceof EngineClientSocketFactory))
            return false;
        EngineClientSocketFactory client_cmp = (EngineClientSocketFactory)cmp;

        // Equality covers the serialized settings and the transient overrides, so two factories
        // that connect the same way compare equal even when their factory ids differ.
        return _socket_timeout == client_cmp._socket_timeout &&
                _perf_pref_connect == client_cmp._perf_pref_connect &&
                _perf_pref_latency == client_cmp._perf_pref_latency &&
                _perf_pref_bandwth == client_cmp._perf_pref_bandwth &&

                Utils.equal(_host_override, client_cmp._host_override) &&
                Utils.equal(_proxy_override, client_cmp._proxy_override);
    }

    public int hashCode()
    {
        // Rotating each int by a different amount keeps equal values in different fields, such as
        // connect=1 versus latency=1, from cancelling to the same hash.
        int hash = getClass().hashCode() ^
            Integer.rotateLeft(_perf_pref_connect, 2) ^
            Integer.rotateRight(_perf_pref_latency, 2) ^
            Integer.rotateLeft(_perf_pref_bandwth, 4) ^
            Integer.rotateLeft(_socket_timeout, 5);
        if(_host_override != null)
            hash += _host_override.hashCode();
        if(_proxy_override != null)
            hash ^= _proxy_override.hashCode();
        return hash;
    }

    // ********************************** Serialization support ***************************************

    private void readObject(ObjectInputStream strm) throws IOException, ClassNotFoundException
    {
        // defaultReadObject does not restore transient fields, so the overrides and id are
        // assigned here. The overrides come from the current thread's defaults at the moment of
        // deserialization, and later changes to those defaults do not affect this instance.
        strm.defaultReadObject();

        _proxy_override = CURRENT_PROXY_OVERRIDE.get();
        _host_override = CURRENT_HOST_OVERRIDE.get();
        // Field initializers do not run on deserialization, so without this the id would stay 0
        // and every deserialized factory would print as #0.
        _factory_id = FACTORY_ID_COUNTER.incrementAndGet();

        if(DEBUG_DESERIALIZE)
            Debug.log.out(this + ".readObject - loaded with active overrides: proxy=" + _proxy_override + ", host=" + _host_override);
    }

    public String toString()
    {
        return "EngineClientSocketFactory(#" + _factory_id + ")";
    }

    // *********************************** Host name resolution ***************************************

    private synchronized HostnameResolver getHostnameResolver()
    {
        // The resolver is transient, so a deserialized factory starts with none and builds one on
        // its first direct connection.
        if(_hostname_resolver == null)
            _hostname_resolver = LocalHostnameResolverFactory.INSTANCE.createResolver();
        return _hostname_resolver;
    }

    // ************************************ RMI proxy settings ****************************************

    /** Sets the overrides (per thread, inherited by child threads) applied to factories deserialized afterwards. */
    public static OverrideConnectionRequest setDefaultConnectionForIncomingFactory(final Proxy proxy_override, final String host_override)
    {
        // Only non-null arguments change a setting. Passing null leaves that thread-local as it
        // was, and the returned handle then has nothing to restore for it.
        final List<OptionalSettingChangeRequest<?>> settings = new ArrayList<OptionalSettingChangeRequest<?>>(2);

        if(proxy_override != null)
        {
            // The change request reads the old value in its constructor, so it must be created
            // before set is called; otherwise restore would put back the new value.
            settings.add(new OptionalSettingChangeRequest(CURRENT_PROXY_OVERRIDE));
            CURRENT_PROXY_OVERRIDE.set(proxy_override);
        }
        if(host_override != null)
        {
            settings.add(new OptionalSettingChangeRequest(CURRENT_HOST_OVERRIDE));
            CURRENT_HOST_OVERRIDE.set(host_override);
        }

        return new OverrideConnectionRequest(settings);
    }

    /** Handle with which the caller can restore the override settings that were in effect before the request. */
    public static class OverrideConnectionRequest
    {
        /**
         * Puts each changed thread-local back to the value it had before the request, which may be
         * null. It affects the calling thread only, and factories already deserialized keep their
         * overrides.
         */
        public void restore()
        {
            for(OptionalSettingChangeRequest<?> setting : _settings)
                setting.restore();
        }

        OverrideConnectionRequest(List<OptionalSettingChangeRequest<?>> settings)
        {
            _settings = settings;
        }

        private final List<OptionalSettingChangeRequest<?>> _settings;
    }

    /**
     * Remembers one thread-local and the value it held when constructed, so restore can put that
     * value back.
     */
    private static class OptionalSettingChangeRequest<T>
    {
        final ThreadLocal<T> _target;
        final T _old_value;

        OptionalSettingChangeRequest(ThreadLocal<T> target)
        {
            _target = target;
            _old_value = target.get();
        }

        public void restore()
        {
            _target.set(_old_value);
        }
    }

    // **************************************** State *****************************************

    private int _perf_pref_connect = 0;
    private int _perf_pref_latency = 0;
    private int _perf_pref_bandwth = 0;
    private int _socket_timeout = 0;

    private transient String _host_override;
    private transient Proxy  _proxy_override;
    private transient int    _factory_id = FACTORY_ID_COUNTER.incrementAndGet();

    private transient HostnameResolver _hostname_resolver;

// **************************************** Static information ************************************************

    private static final AtomicInteger FACTORY_ID_COUNTER = new AtomicInteger();

    /**
     * These are inheritable, so threads started after an override is set on the creating thread
     * see the same default, while threads already running do not.
     */
    private static final ThreadLocal<String> CURRENT_HOST_OVERRIDE = new InheritableThreadLocal<String>();
    private static final ThreadLocal<Proxy>  CURRENT_PROXY_OVERRIDE = new InheritableThreadLocal<Proxy>();

    public static boolean DEBUG_RETHROW_CONNECTION_ERRORS = DebugProperties.getDebugState("EngineClientSocketFactory.connection_errors");
    public static boolean DEBUG_CONNECT_REQUESTS = DebugProperties.getDebugState("EngineClientSocketFactory.connection_init");
    public static boolean DEBUG_DESERIALIZE = DebugProperties.getDebugState("EngineClientSocketFactory.deserialize");

    private static final long serialVersionUID = -1208817276786419879L;
}
