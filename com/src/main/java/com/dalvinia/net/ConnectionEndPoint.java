/*
 * Base for a named connection end point: it requires a non-null hostname, leaves resolver creation
 * to subclasses, and treats end points as equal only when their runtime class and hostname both
 * match.
 */
package com.dalvinia.net;

import com.dalvinia.net.hostname.HostnameResolver;

public abstract class ConnectionEndPoint {
    private final String _hostname;

    protected ConnectionEndPoint(String hostname) {
        if (hostname == null)
            throw new NullPointerException("hostname");
        _hostname = hostname;
    }

    public String getHostname() {
        return _hostname;
    }

    public abstract HostnameResolver createDirectResolver();

    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        // Requiring the exact same class keeps equals symmetric between a base end point and a
        // subclass that compares extra fields.
        if (getClass() != obj.getClass())
            return false;
        ConnectionEndPoint endPoint = (ConnectionEndPoint) obj;
        return _hostname.equals(endPoint._hostname);
    }

    @Override
    public int hashCode() {
        return getClass().getName().hashCode() + _hostname.hashCode();
    }
}
