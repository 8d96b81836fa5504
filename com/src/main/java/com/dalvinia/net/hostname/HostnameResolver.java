package com.dalvinia.net.hostname;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Hostnames passed to the resolver are expected in Punycode form, matching what Hostname hands
 * over.
 */
public interface HostnameResolver {
	/**
	 * Retrieve a single address of the requested type that matches the given host. Note that the
	 * returned address may not have the same general type as the requested address type. This can
	 * occur if the specified type is {@link RecordType#IP_ANY}, or if multiple address types
	 * are available and one address is preferred over another.
	 *
	 * @throws UnknownHostException if the hostname is not currently resolved
	 */
	public InetAddress getAddress(String hostname, RecordType ip_type, RefreshMode refresh_mode)
			throws UnknownHostException, NoAddressException;
	/**
	 * @return Address of default type
	 * @see #getAddress(String, RecordType, RefreshMode)
	 */
	public InetAddress getAddress(String hostname) throws UnknownHostException;
	
	/**
	 * Get a collection of addresses matching the given criteria. If no such addresses have
	 * been cached, the method attempts resolution.
	 *
	 * @return An array of addresses with the requested criteria. This array copy is a
	 * shallow copy owned by the caller: modifications to its contents have no
	 * side-effects.
	 */
	public InetAddress[] getAddresses(String hostname, RecordType ip_type, RefreshMode refresh_mode)
			throws UnknownHostException, NoAddressException;
	/**
	 * @return Array of addresses of default type.
	 * @see #getAddresses(String, RecordType, RefreshMode)
	 */
	public InetAddress[] getAddresses(String hostname) throws UnknownHostException;
	
	/**
	 * Get the underlying record for the given hostname and type.
	 */
	public HostnameRecord getRecord(String hostname, RecordType ip_type, RefreshMode refresh_mode)
			throws UnknownHostException, NoAddressException;
	
	//----- Listeners -----------------------------------------------------------------------------
	public void setListeners(HostnameResolverListener... listeners);
	/**
	 * Listeners receive resolution timings and refresh warnings.
	 */
	public void addListener(HostnameResolverListener listener);
	public void removeListener(HostnameResolverListener listener);
}
