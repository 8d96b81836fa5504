/*
 * Resolves hostnames through InetAddress.getAllByName on every call and wraps the results in a
 * HostnameRecord using the TTL given at construction. getRecord goes straight to lookupRecord,
 * which calls resolve; resolve times the lookup and reports it to listeners before returning or
 * rethrowing.
 */
package com.dalvinia.net.hostname;

import com.dalvinia.util.Duration;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

public class NetworkHostnameResolver extends AbstractHostnameResolver {
	//----- Constructors --------------------------------------------------------------------------
	/** Creates a resolver that assigns the given TTL to resolved records. */
	public NetworkHostnameResolver(Duration ttl) {
		// A null TTL makes HostnameRecord.setTTL use Long.MAX_VALUE nanoseconds, so the records
		// never expire in practice.
		_default_ttl = ttl;
	}
	
	//----- Lookup methods ------------------------------------------------------------------------
	@Override
	protected HostnameRecord lookupRecord(String hostname, RecordType type, RefreshMode mode)
			throws UnknownHostException, NoAddressException {
		HostnameRecord out = new HostnameRecord(resolve(hostname), this._default_ttl);
		// The record splits addresses into IPv4, IPv6 and IP_ANY rows, so an IPv4-only host passes
		// for IP_ANY but fails here for IPv6.
		if (out.peekAddresses(type).length == 0) {
			throw new NoAddressException(hostname, type);
		}
		return out;
	}
	
	/** Resolve through the system name service, reporting the timing to listeners. */
	private InetAddress[] resolve(String hostname) throws UnknownHostException {
		long started_ns = System.nanoTime();
		InetAddress[] out;
		try {
			out = InetAddress.getAllByName(hostname);
		} catch (UnknownHostException x) {
			// Failed lookups are reported with a count of 0, so listeners still see their timing.
			fireResolutionCompleted(started_ns, hostname, 0);
			throw x;
		}
		fireResolutionCompleted(started_ns, hostname, out.length);
		return out;
	}
	
	/** Fire an event callback after a network resolution operation. */
	private void fireResolutionCompleted(
			long start_nt, String canonical_hostname, int address_count) {
		long duration = System.nanoTime() - start_nt;
		dispatchNetworkResolutionCompleted(
				canonical_hostname, RecordType.IP_ANY,
				address_count,
				duration, TimeUnit.NANOSECONDS);
	}
	
	//----- State tracking ------------------------------------------------------------------------
	private final Duration _default_ttl;
	
	@Override
	public HostnameRecord getRecord(String hostname, RecordType ip_type, RefreshMode refresh_mode)
			throws UnknownHostException, NoAddressException {
		// lookupRecord ignores the refresh mode, so every call performs a fresh network
		// resolution.
		return lookupRecord(hostname, ip_type, refresh_mode);
	}
}
