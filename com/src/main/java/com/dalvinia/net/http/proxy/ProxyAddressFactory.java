package com.dalvinia.net.http.proxy;

import com.dalvinia.net.http.auth.FixedIdentity;

import java.io.ObjectStreamException;
import java.io.Serializable;

@Deprecated
/** 
 * Utility to recreate the Factory from local configurations 
 * 
 * @deprecated - use ProxyAddressFactoryFactory */
public class ProxyAddressFactory implements iProxyAddressFactory, Serializable
{
	/**
	 * Never constructed directly. Instances only appear through deserialization, where readResolve
	 * replaces them.
	 */
	private ProxyAddressFactory()
	{		
	}

	/** Recreate the Factory from the local network proxy configuration
	 *  when a serialized instance is read.
	 *  */
	Object readResolve() throws ObjectStreamException
	{
		// Old serialized instances are swapped for a factory built from the current network proxy
		// settings, so the other methods below are never reached.
		return ProxyAddressFactoryFactory.create(ProxyConfigurationManager.getInstance().getNetworkProxySettings());
	}

    public boolean useProxy()
    {
		throw new UnsupportedOperationException();
    }

	public String getProxyAddress(String in_peer_host, String in_url) throws Exception
	{
		throw new UnsupportedOperationException();
	}

	public String getProxyAddressAndPort(String in_peer_host, String in_url) throws Exception
	{
		throw new UnsupportedOperationException();
	}

	public int getProxyPort(String in_peer_host, String in_url) throws Exception
	{
		throw new UnsupportedOperationException();
	}

	public FixedIdentity getProxyCredentials()
	{
		throw new UnsupportedOperationException();
	}
	
	private static final long serialVersionUID = -3152097874436447611L;
}
