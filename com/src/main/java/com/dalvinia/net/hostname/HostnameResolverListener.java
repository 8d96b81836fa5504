package com.dalvinia.net.hostname;

import java.util.concurrent.TimeUnit;

/**
 * Notification mechanism to receive event timing information of network name resolution
 * operations. Also, listen for events that are non-fatal, but indicate unusual behavior.
 */
public interface HostnameResolverListener {
	/**
	 * Callback for network hostname resolution.
	 *
	 * @param hostname Canonical Punycode representation of the hostname
	 * @param ip_type IPv4, IPv6, or any
	 * @param address_count number of IP addresses retrieved
	 * @param latency_duration wall clock timing of hostname resolution
	 * @param unit time unit of {@code latency_duration}
	 */
	public void networkResolutionCompleted(String hostname, RecordType ip_type, int address_count, long latency_duration, TimeUnit unit);
	/**
	 * Reports a non-fatal failure while refreshing a cached hostname. The hostname is passed as
	 * hn.
	 */
	public void cacheRefreshFailureWarning(String hn, Exception x);
}
