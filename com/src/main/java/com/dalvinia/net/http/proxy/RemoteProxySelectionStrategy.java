package com.dalvinia.net.http.proxy;

/**
 * A proxy selection strategy that also supplies a strategy
 * for remote use.
 *
 */
public interface RemoteProxySelectionStrategy extends ProxySelectionStrategy {
	/** Returns the strategy that should be used remotely */
	public ProxySelectionStrategy getRemoteStrategy();
}
