package com.dalvinia.net;

import com.dalvinia.net.hostname.HostnameResolver;

/**
 * A connection end point reached through a proxy: the host named in requests, and the end point
 * of the proxy that the connection actually goes to.
 */
public class ProxyConnectionEndPoint extends ConnectionEndPoint {
    private final ConnectionEndPoint _proxy_end_point;

    public ProxyConnectionEndPoint(String hostname, ConnectionEndPoint proxy_end_point) {
        super(hostname);
        if (proxy_end_point == null)
            throw new NullPointerException("proxy end point");
        _proxy_end_point = proxy_end_point;
    }

    public ConnectionEndPoint getProxyEndPoint() {
        return _proxy_end_point;
    }

    /**
     * The connection goes to the proxy, so it is the proxy's address that is resolved.
     */
    @Override
    public HostnameResolver createDirectResolver() {
        return _proxy_end_point.createDirectResolver();
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj))
            return false;
        // The cast relies on super.equals returning false for any object that is not a
        // ProxyConnectionEndPoint; otherwise a ClassCastException is thrown here.
        return _proxy_end_point.equals(((ProxyConnectionEndPoint) obj)._proxy_end_point);
    }

    @Override
    public int hashCode() {
        // The same host reached through different proxies is a different end point, so the proxy
        // takes part in both equals and the hash.
        return super.hashCode() ^ _proxy_end_point.hashCode();
    }

    @Override
    public String toString() {
        return getHostname() + " via " + _proxy_end_point;
    }
}
