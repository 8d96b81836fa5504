package com.aldelix.trainer.controller.engines;

import com.dalvinia.net.hostname.HostPort;
import com.dalvinia.net.hostname.HostnameResolver;
import com.dalvinia.net.hostname.LocalHostnameResolverFactory;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Set;

/**
 * Tests whether addresses refer to the same host by resolving them to socket addresses
 *
 */

public class HostnameTester
    {
    /**
     * @param target_hostport  address to test against other addresses 
     */
    public HostnameTester(HostPort target_hostport)
        {
        _target_hostport= target_hostport;
        _resolver= LocalHostnameResolverFactory.INSTANCE.createResolver();
        // Target addresses are resolved once here; other addresses are resolved on every hasMatch
        // call.
        _target_addresses= _target_hostport.toAllSocketAddresses(_resolver);
        }
    
    /**
     * @param other  an external address to test against the target fed to the constructor
     * @return true if the address is logically equivalent to the target
     */
    public boolean hasMatch(HostPort other)
        {
        Set<InetSocketAddress> other_addresses= other.toAllSocketAddresses(_resolver);
        // Hosts match when any socket address is shared, so aliases and multi-homed hosts still
        // compare equal.
        return !Collections.disjoint(_target_addresses, other_addresses);
        }
    
    private final HostPort _target_hostport;
    private final Set<InetSocketAddress> _target_addresses;
    private final HostnameResolver _resolver;
    }
