package com.dalvinia.net.http.auth;

public interface ProxyAuthenticationStateFactory
{
	/**
	 * Clears any authentication state cached by this factory.
	 */
	void reset();
	
	/** 
	 * @param proxyAuthID PRO Parameter ID
	 */
	AuthenticationStateRegistry getProxyAuthenticationRegistry(String proxyAuthID);
}
