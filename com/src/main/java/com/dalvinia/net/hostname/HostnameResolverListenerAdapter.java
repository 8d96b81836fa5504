package com.dalvinia.net.hostname;

import java.util.concurrent.TimeUnit;

/**
 * Implements listener interface as do-nothing method definitions for convenience of
 * implementing classes that only listen for some of the defined events.
 */
public abstract class HostnameResolverListenerAdapter implements HostnameResolverListener {
	/**
	 * All callbacks are no-ops. Subclasses override only the events they need.
	 */
	@Override public void networkResolutionCompleted(String hostname, RecordType ip_type, int address_count, long latency_duration, TimeUnit unit) {}
	@Override public void cacheRefreshFailureWarning(String hostname, Exception x) {}
}
