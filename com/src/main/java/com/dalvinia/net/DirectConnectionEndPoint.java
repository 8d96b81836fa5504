/*
 * Binds a hostname to a concrete socket address, builds a hostname resolver from that address, and
 * adds address equality to the base hostname equality. Both fields are required to be non-null, so
 * equals, hashCode and toString never meet a null.
 */
package com.dalvinia.net;

import com.dalvinia.net.hostname.CachingHostnameResolverFactory;
import com.dalvinia.net.hostname.HostnameResolver;
import com.dalvinia.net.hostname.LocalHostnameResolverFactory;
import com.dalvinia.net.hostname.UnresolvableHostnameResolver;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

/**
 * Defines a connection end point which has a hostname and the socket address
 * it refers to.
 */
public class DirectConnectionEndPoint extends ConnectionEndPoint {
    private final SocketAddress _address;

    public DirectConnectionEndPoint(String hostname,
            SocketAddress address) {
        super(hostname);
        if (address == null)
            throw new NullPointerException("address");
        _address = address;
    }

    public SocketAddress getSocketAddress() {
        return _address;
    }

    @Override
    public HostnameResolver createDirectResolver() {
        // Only an InetSocketAddress can carry an IP. A resolved one gives a resolver holding just
        // this hostname-to-address pair, and an unresolved one (null address) falls back to the
        // local resolver. Any other SocketAddress type gets the unresolvable resolver.
        if (_address instanceof InetSocketAddress) {
            InetAddress address = ((InetSocketAddress) _address).getAddress();
            if (address != null)
                return CachingHostnameResolverFactory.createSingleEntryResolver(getHostname(), address);
            return LocalHostnameResolverFactory.INSTANCE.createResolver();
        }
        return UnresolvableHostnameResolver.INSTANCE;
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj))
            return false;
        // The cast cannot fail here, because super.equals has already required the same runtime
        // class.
        DirectConnectionEndPoint endPoint = (DirectConnectionEndPoint) obj;
        return _address.equals(endPoint._address);
    }

    @Override
    public int hashCode() {
        return super.hashCode() ^ _address.hashCode();
    }

    @Override
    public String toString() {
        return getHostname() + " (" + _address + ')';
    }
}
