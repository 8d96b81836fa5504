package com.dalvinia.net.http.proxy;

import com.aldelix.browser.BrowserProxySettings;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;

import java.net.URL;
import java.util.ArrayList;

public class ProxyAddressFactoryFactory
{
    public static iProxyAddressFactory createDirectRepresentation(BrowserProxySettings in_settings)
	{
		// Without an explicit proxy, the settings give no proxy at all.
		if(in_settings == null || !in_settings.hasExplicitProxy())
			return new NoProxyCalculator();
		String host=in_settings.getHttpProxyHost();
		int port_nr = in_settings.getHttpProxyPort();
		int ssl_port_nr = in_settings.getHttpsProxyPort();
    	// A host with either an HTTP or an HTTPS port is enough. If both ports are -1, no proxy is
    	// used.
    	if (host != null && (port_nr != -1 || ssl_port_nr != -1))
    	{
    		if (_debug_configure)
    			Debug.log.out("ProxyAddressFactory: using browser's proxy settings: " + host + ":" + port_nr);
    	    BasicProxyCalculator calculator = new BasicProxyCalculator();
    	    calculator.setProxySettings(in_settings);
    	    iProxyAddressFactory factory = calculator;
    	    // Handle the filters
    	    ProxyIgnoreList ignore_filter = new ProxyIgnoreList();
    	    ArrayList exceptions = in_settings.getProxyExceptions();
    		if (exceptions != null && !exceptions.isEmpty())
    		{
    		    IgnoreListProxyCalculator basic_filter = new IgnoreListProxyCalculator(exceptions, in_settings.useExactMatchExceptions());
    		    ignore_filter.addFilter(basic_filter);
    		}
    		// The exception calculator is included even when the exceptions list is empty, so that
    		// it still gets a chance to filter.
    		ignore_filter.include(in_settings.getExceptionCalculator());

    		// Wraps the basic calculator, so that ignored hosts return no proxy before it is
    		// consulted.
    		factory = ignore_filter.filter(factory);

    		return factory;
    	}
    	else
    	{
    		if (_debug_configure)
    			Debug.log.out("ProxyAddressFactory: not using browser's proxy settings: " + host + ":" + port_nr);
    		return new NoProxyCalculator();
    	}

	}

    /** 
     * Create an implementation of the factory based on the provided proxy settings.
     * If system proxy settings are included as if they were explicitly provided by the
     * caller. However, if the system settings are subsequently changed, this factory
     * will not be updated with the new values. For the latter behavior, call the default
     * creation method.
     * 
     * @param in_settings
     * @return general address lookup object
     */
	public static iProxyAddressFactory create(BrowserProxySettings in_settings)
	{
		if (in_settings == null) return new NoProxyCalculator();		

		// Auto-proxy takes precedence. If its URL is null or the calculator cannot be built, this
		// falls back to the explicit settings.
		if(in_settings.useAutoProxy())
		{
			try
			{
				URL url = in_settings.getAutoProxyUrl();
				if (url != null)
				{
					AutoProxyCalculator factory = new AutoProxyCalculator(url, in_settings.getProxyCredentials());
	
					if (_debug_configure)
						Debug.log.out("ProxyAddressFactory: Using autoproxy: "+url);
	
					return factory;
				}
			}
			catch (Exception e)
			{
				Debug.log.out("BrowserProxySettings - Failed retrieving proxy configuration from server ", e);
				Debug.log.out("BrowserProxySettings - Using existing configuration: " + in_settings);
			}
		}

		return createDirectRepresentation(in_settings);
	}
	
	/** Create a factory based on the default proxy settings.*/
	public static iProxyAddressFactory createDefault()
    {
	    return create(ProxyConfigurationManager.getInstance().getNetworkProxySettings());
	}
	
	public static boolean _debug_configure = DebugProperties.getDebugState("ProxyAddressFactoryFactory.show_config");
}
