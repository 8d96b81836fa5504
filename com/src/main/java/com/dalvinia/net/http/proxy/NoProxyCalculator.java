/*
 * Address factory that always answers with direct access: null addresses, port -1, no credentials,
 * and false from useProxy.
 */
package com.dalvinia.net.http.proxy;

import com.dalvinia.net.http.auth.FixedIdentity;

import java.io.Serializable;

/** Calculator that never selects a proxy */
public class NoProxyCalculator implements iProxyAddressFactory, Serializable
{
	public String getProxyAddress(String in_peer_host, String in_url) throws Exception
	{
		return null;
	}
	public String getProxyAddressAndPort(String in_peer_host, String in_url) throws Exception
	{
		return null;
	}
	public int getProxyPort(String in_peer_host, String in_url) throws Exception
	{
		// -1 is the port value the other factories in this package return when no proxy applies.
		return -1;
	}
	
	public boolean useProxy()
	{
		return false;
	}

	public boolean equals(Object in_obj)
	{
		// Any two instances are equal because the class has no state, and hashCode is a per-class
		// constant to match.
		return in_obj instanceof NoProxyCalculator;
	}
	
	public int hashCode()
	{
		return getClass().hashCode()^0xa35e79f6;
	}
	
	private static final long serialVersionUID = -4040677067235362314L;
    /**
     * Get the supported authorization credentials for the proxy
     * 
     * @return Supported authorization credentials
     */
	public FixedIdentity getProxyCredentials()
	{
		return null;
	}

}
