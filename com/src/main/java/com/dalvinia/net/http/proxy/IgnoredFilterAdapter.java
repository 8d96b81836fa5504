package com.dalvinia.net.http.proxy;

import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.util.Utils;

import java.io.Serializable;

/** An adapter to allow an iProxyAddressFactory and iProxyIgnoreCalculator to be treated as an iProxyAddressFactory */
public class IgnoredFilterAdapter implements iProxyAddressFactory, iProxyIgnoreCalculator, Serializable
{
	/**
	 * The ignore filter is always consulted, so it must not be null. The sub factory may be null,
	 * which only useProxy, getProxyCredentials, equals and hashCode tolerate.
	 */
	public IgnoredFilterAdapter(iProxyIgnoreCalculator in_ignore_filter, iProxyAddressFactory in_sub_factory)
	{
		_sub_factory = in_sub_factory;
		_sub_ignore_filter = in_ignore_filter;
	}
	
	/**
     * Get proxy address for specified host and url.
     * 
     * @param in_peer_host
     *            Network host name (ex. www.example.com)
     * @param in_url
     *            Requested URL (ex.
     *            http://www.example.com/some_path/dir/index.html). This URL
     *            should be the absolute URL.
     * @return String containing proxy address (hostname or ip address) or null
     *         if no proxy should be used
     * @throws Exception
     *             on issue with generating proxy address (typically
     *             ProxyAddressFactory errors)
     */
	public String getProxyAddress(String in_peer_host, String in_url)
	throws Exception
	{
		// Hosts matched by the ignore filter bypass the proxy entirely and the sub factory is
		// never asked.
		if (ignore(in_peer_host))
			return null;
		else
			return _sub_factory.getProxyAddress(in_peer_host, in_url);
	}
	
    /**
     * Get proxy address for specified host and url.
     * 
     * @param in_peer_host
     *            Network host name (ex. www.example.com)
     * @param in_url
     *            Requested URL (ex.
     *            http://www.example.com/some_path/dir/index.html)
     * @return String containing proxy address and port (hostname or IP address
     *         followed by port - ex: 123.456.789.10:8080) or null if no proxy
     *         should be used
     * @throws Exception
     *             on issue with generating proxy address
     */
	public String getProxyAddressAndPort(String in_peer_host, String in_url)
	throws Exception
	{
		if (ignore(in_peer_host))
			return null;
		else
			return _sub_factory.getProxyAddressAndPort(in_peer_host, in_url);		
	}
	
    /**
     * Get proxy port for specified host and url.
     * 
     * @param in_peer_host
     *            Network host name (ex. www.example.com)
     * @param in_url
     *            Requested URL (ex.
     *            http://www.example.com/some_path/dir/index.html)
     * @return -1 or port number
     * @throws Exception
     *             (ProxyAddressFactory issues)
     */
	public int getProxyPort(String in_peer_host, String in_url)
	throws Exception
	{
		// -1 is the "no proxy port" value, matching the null returned by the address methods for
		// ignored hosts.
		if (ignore(in_peer_host))
			return -1;
		else
			return _sub_factory.getProxyPort(in_peer_host, in_url);		
	}
	
	public boolean useProxy()
	{
		// A null sub factory means no proxy. This does not consult the ignore filter, so it
		// reports whether a proxy exists at all, not for a given host.
		return _sub_factory != null && _sub_factory.useProxy();
	}
	
    /**
     * Method for determining if a given host should bypass the proxy. If this method
     * returns true then data will be fetched directly.
     * 
     * @param in_peer_host
     *            Peer host (server or proxy)
     * @return true if host should not be contacted via the proxy
     */
	public boolean ignore(String in_peer_host)
	{
		return _sub_ignore_filter.ignore(in_peer_host);
	}

    /**
     * Get the supported authorization credentials for the proxy
     * 
     * @return Supported authorization credentials
     */
	public FixedIdentity getProxyCredentials()
	{
		if (_sub_factory == null)
			return null;
		else
			return _sub_factory.getProxyCredentials();
	}
	
	@Override
	public boolean equals(Object in_other_object)
	{
		if (in_other_object == this)
			return true;
		else if (!(in_other_object instanceof IgnoredFilterAdapter))
			return false;
		else
		{
			IgnoredFilterAdapter other = (IgnoredFilterAdapter)in_other_object;
			return Utils.equal(_sub_factory, other._sub_factory) && 
				   Utils.equal(_sub_ignore_filter, other._sub_ignore_filter);
		}
	}
	
	@Override
	public int hashCode()
	{
		// The ignore filter is hashed unconditionally, while the null sub factory is skipped. This
		// stays consistent with equals, which treats two null sub factories as equal.
		int hash = getClass().hashCode() ^ _sub_ignore_filter.hashCode();
		
		if (_sub_factory != null)
			hash = hash ^ _sub_factory.hashCode();
		
		return hash;
	}
	
	private final iProxyAddressFactory 	_sub_factory; 
	private final iProxyIgnoreCalculator _sub_ignore_filter;
	static final long serialVersionUID = -7223596043604177930L;	
}
