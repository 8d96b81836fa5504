package com.dalvinia.net.http.proxy;

/** Used to determine whether to not to proxy a request. */
public interface iProxyIgnoreCalculator {
	/**
	 * True means the host is contacted directly, bypassing the proxy.
	 */
	public boolean ignore(String host);	
}
