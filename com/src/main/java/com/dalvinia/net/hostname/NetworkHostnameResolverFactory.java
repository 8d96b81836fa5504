/*
 * Builds network-backed hostname resolvers that carry a settable default TTL. When the debug
 * property is on, it also attaches a listener to each resolver that logs every completed network
 * lookup with its result count and its time in microseconds. Preparing for the load engine returns
 * this same factory unchanged.
 */
package com.dalvinia.net.hostname;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.util.Duration;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

public class NetworkHostnameResolverFactory extends AbstractHostnameResolverFactory
    implements TransferableResolverFactory, Serializable
{
    @Override
    protected HostnameResolver constructResolver() {
        // The TTL is read each time a resolver is built, so setDefaultTTL affects only resolvers
        // built after it; the TTL is null if it was never set.
        return new NetworkHostnameResolver(_default_ttl);
    }

    @Override
    protected void finishInitialization(HostnameResolver resolver) {
        super.finishInitialization(resolver);
        if (DEBUG_RESOLUTION) {
            resolver.addListener(new HostnameResolverListenerAdapter() {
                @Override
                public void networkResolutionCompleted(String hostname, RecordType type, int result_count, long duration, TimeUnit unit) {
                    // unit.toMicros normalises the reported time, e.g. duration 3 with
                    // MILLISECONDS is logged as 3000μs.
                    Debug.log.out("NetworkHostnameResolverFactory - resolved \"" + hostname + "\" to " + result_count + " results in " + unit.toMicros(duration) + "\u03bcs");
                }
            });
        }
    }

    @Override
    public TransferableResolverFactory prepareForLoadEngine() {
        return this;
    }

    public void setDefaultTTL(Duration ttl) {
        _default_ttl = ttl;
    }

    public static boolean DEBUG_RESOLUTION =
        DebugProperties.getDebugState("NetworkHostnameResolver.debug_lookup");
    
    private Duration _default_ttl;
    
    private static final long serialVersionUID = 6167385620594069513L;
}
