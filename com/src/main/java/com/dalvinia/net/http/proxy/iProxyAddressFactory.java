package com.dalvinia.net.http.proxy;

import com.dalvinia.net.http.auth.FixedIdentity;

 /** Used to determine whether an address should be run through a proxy,
 * and if it is, the proxy address.
 */
public interface iProxyAddressFactory
{
	/**
	 * Returns the proxy address and port to use for the given target.
	 */
	String getProxyAddressAndPort(String targetHostAndPort, String proxyURL) throws Exception;

	/** Returns the proxy address for this service */
	String getProxyAddress(String targetHostAndPort, String proxyURL) throws Exception;
	/** Returns the proxy port for this service */
	int getProxyPort(String targetHostAndPort, String proxyURL) throws Exception;
	/** Returns whether the proxy service should be used. */
	boolean useProxy();
	/** Returns provided credentials, or null */
	FixedIdentity getProxyCredentials();
}
