package com.dalvinia.net.http.proxy;

import com.aldelix.util.Debug;
import com.dalvinia.net.hostname.HostPort;
import com.dalvinia.net.hostname.LocalHostnameResolverFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

/** Adapter from the DalviNia proxy fetching strategy to Sun's API. 
 *  For the most accurate proxy factory calculation, create a new
 *  adapter if any underlying proxy configurations change or
 *  inform this adapter of a configuration change.
 */
public class ProxyAddressFactoryToSunProxySelectorAdapter extends ProxySelector
{
    public ProxyAddressFactoryToSunProxySelectorAdapter(ProxySelector in_parent_selector)
    {
        _parent_selector=in_parent_selector;
    }
    
    /** Get proxy for specified url using the ProxyAddressFactory to
     *  calculate the address or indicate no proxy. If the proxy
     *  cannot be calculated then the original proxy selector is used
     *  or NO_PROXY is returned. 
     * 
     *  URIs that are not HTTP or HTTPS are handled the same way.
     *  
     */
    public List<Proxy> select(URI in_uri)
    {
    	// Fetched per call, so configuration changes apply to the next selection.
    	iProxyAddressFactory proxy_factory = _proxy_cache.getCurrentFactory();

        // Only http and https are resolved by the factory. Other schemes go straight to the parent
        // selector or NO_PROXY.
        boolean is_http = ("http".equalsIgnoreCase(in_uri.getScheme()) || "https".equalsIgnoreCase(in_uri.getScheme()));
        if (is_http)
        {
	        try
	        {
	            String addr_and_port = proxy_factory.getProxyAddressAndPort(in_uri.getHost(), in_uri.toString());
	            Proxy proxy = null;
	            if (addr_and_port==null)
	                proxy=Proxy.NO_PROXY;
	            else
	            {
	    	    	// Expects "host:port" text from the factory. Parse or resolve failures are
	    	    	// caught below, and the parent selector is used instead.
	    	    	HostPort host_port=HostPort.parse(addr_and_port);
	    	        InetSocketAddress socket_address = host_port.toSocketAddress(LocalHostnameResolverFactory.INSTANCE.createResolver(), true);
	    	        proxy = new Proxy(Proxy.Type.HTTP, socket_address);	            
	            }
	            return Collections.singletonList(proxy);
	        }
	        catch (Exception e)
	        {
	            Debug.log.out("ProxyAddressFactoryToSunProxySelectorAdapter.select() - error resolving proxies, will use default. URI=" + in_uri, e);
	        }
        }
        
        if (_parent_selector==null)
            return Collections.singletonList(Proxy.NO_PROXY);
        else
            return _parent_selector.select(in_uri);            
    }

    /** Inform the underlying selector of connection failures. 
     *  If the parent is null, nothing is done. */
    public void connectFailed(URI in_uri, SocketAddress in_sa, IOException in_ioe)
    {
        Debug.log.out("ProxyAddressFactoryToSunProxySelectorAdapter.connectFailed() URL=" + in_uri + " with address=" + in_sa, in_ioe);

        if (_parent_selector!=null)
            _parent_selector.connectFailed(in_uri, in_sa, in_ioe);
    }
    
    /** Cleanup calculator and cache when object is garbage collected. */
    @Override
    protected void finalize() throws Throwable
    {
        // Unregisters the cache's listener from the global configuration manager.
        _proxy_cache.dispose();
        super.finalize();
    }
    
    private final ProxySelector _parent_selector;
    private final ProxyAddressFactoryCache _proxy_cache = new ProxyAddressFactoryCache();
}
