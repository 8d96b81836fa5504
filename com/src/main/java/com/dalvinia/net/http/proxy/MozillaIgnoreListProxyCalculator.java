/*
 * Decides whether a host bypasses the proxy by suffix-matching it against a list of strings, and
 * otherwise forwards address, port and credential lookups to a sub factory supplied after
 * construction. Ignored hosts get a null address and port -1. The list reference is kept as
 * passed, so later changes to that list change what is ignored.
 */
package com.dalvinia.net.http.proxy;

import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;

public class MozillaIgnoreListProxyCalculator implements iProxyIgnoreCalculator,iProxyAddressFactory,Serializable
{

	public MozillaIgnoreListProxyCalculator(ArrayList in_ignore_list)
	{
		super();
		_list = in_ignore_list;
	}
	
	/** Sets the factory that is consulted for hosts that are not on the ignore list. */
	public void setSubFactory(iProxyAddressFactory in_proxy_factory)
	{
		_sub_factory = in_proxy_factory;
	}
	
	public boolean ignore(String in_host)
	{
		// A null host or a null list means nothing is ignored, so the lookup methods pass the
		// request on to the sub factory.
		if (in_host == null) return false;
		if (_list == null) return false;		
		
		for (int i=0;i<_list.size();i++)
		{
			String s = (String)_list.get(i);
			if (in_host.endsWith(s))
			{
				return true;
			}
		}
		
		return false;
	}

	public String getProxyAddress(String in_peer_host, String in_url) throws Exception
	{
		if (ignore(in_peer_host)) return null;
		else return _sub_factory.getProxyAddress(in_peer_host,in_url);
	}
	
	public String getProxyAddressAndPort(String in_peer_host, String in_url) throws Exception
	{
		if (ignore(in_peer_host)) return null;
		else return _sub_factory.getProxyAddressAndPort(in_peer_host,in_url);		
	}

	public int getProxyPort(String in_peer_host, String in_url) throws Exception
	{
		if (ignore(in_peer_host)) return -1;
		else return _sub_factory.getProxyPort(in_peer_host,in_url);
	}
	
	public FixedIdentity getProxyCredentials()
	{
		if (_sub_factory == null) return null;
		else return _sub_factory.getProxyCredentials();
	}
	
	/**
	 * Reports true whenever a sub factory is set, without consulting that factory's own useProxy.
	 */
	public boolean useProxy()
	{
		if (_sub_factory == null) return false;
		else return true;
	}
	
	public boolean equals(Object in_other_object)
	{
		if (in_other_object == this)
			return true;
		else if (!(in_other_object instanceof MozillaIgnoreListProxyCalculator)) 
			return false;
		else
		{
			MozillaIgnoreListProxyCalculator other = (MozillaIgnoreListProxyCalculator)in_other_object;
	
			return Utils.equal(_sub_factory, other._sub_factory) && Utils.collectivelyEqual(_list, other._list);
		}
	}
	
	public int hashCode()
	{
		return getClass().hashCode() ^ 
		       Utils.lookupHash(_sub_factory) ^
		       Utils.generateHash(_list);
	}
	
	
	private ArrayList _list = null;	
	/**
	 * Null until setSubFactory is called; the lookup methods forward to it for every host the list
	 * does not ignore.
	 */
	private iProxyAddressFactory _sub_factory = null;
	
	static final long serialVersionUID = 2628688930098300549L;
}
