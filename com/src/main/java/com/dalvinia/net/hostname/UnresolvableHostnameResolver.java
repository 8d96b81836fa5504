/*
 * Serves as its own factory: createResolver returns the same object, so the shared INSTANCE works
 * wherever either a resolver or a factory is expected.
 */
package com.dalvinia.net.hostname;

import java.net.UnknownHostException;

/**
 * This resolver always throws an UnknownHostException.
 */
public class UnresolvableHostnameResolver extends AbstractHostnameResolver
  implements HostnameResolver, HostnameResolverFactory
{
    @Override
    public HostnameRecord getRecord(String hostname, RecordType record_type, RefreshMode mode) throws UnknownHostException {
        // Both lookup entry points throw the same exception, so the outcome is the same whichever
        // one a caller uses.
        throw new UnknownHostException(hostname);
    }

    @Override
    protected HostnameRecord lookupRecord(String hostname, RecordType record_type, RefreshMode mode) throws UnknownHostException, NoAddressException {
        throw new UnknownHostException(hostname);
    }

    @Override
    public HostnameResolver createResolver() {
        return this;
    }

    public static final UnresolvableHostnameResolver INSTANCE = new UnresolvableHostnameResolver();
}
