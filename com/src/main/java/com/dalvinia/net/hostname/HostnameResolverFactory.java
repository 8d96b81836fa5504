/*
 * Supplies HostnameResolver instances through createResolver and lets callers add or remove
 * HostnameResolverListener callbacks on the factory.
 */
package com.dalvinia.net.hostname;

public interface HostnameResolverFactory {
	/** Get a Hostname resolver. */
	public HostnameResolver createResolver();
	
	//----- Listeners -----------------------------------------------------------------------------
	public void addListener(HostnameResolverListener listener);
	public void removeListener(HostnameResolverListener listener);
}
