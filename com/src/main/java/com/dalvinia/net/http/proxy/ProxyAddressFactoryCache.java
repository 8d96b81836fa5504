package com.dalvinia.net.http.proxy;

import com.aldelix.browser.BrowserProxySettings;

/** Call back object that listens for proxy configurations changes in 
 *  order to discard a proxy address factory. The factory is created lazily.
 *  
 *  Not a singleton. Each caller has its own notification mechanism.
 */
public class ProxyAddressFactoryCache
{
    public ProxyAddressFactoryCache()
    {
        // Registers with the global manager. dispose must be called, or the manager keeps this
        // cache alive.
        ProxyConfigurationManager.getInstance().addProxyConfigurationChangeListener(_listener);
    }
    
    public iProxyAddressFactory getCurrentFactory()
    {
        // Reads the volatile field once, so a concurrent reset cannot make this return null. Two
        // threads may both rebuild the factory, which is harmless.
        iProxyAddressFactory factory=_active_factory;
        if (factory==null)
        {
            // Recreate in case the configuration has changed since we last queried.
            factory=ProxyAddressFactoryFactory.createDefault();
            _active_factory=factory;
        }
        return factory;
    }
    
    public void dispose()
    {
        ProxyConfigurationManager.getInstance().removeProxyConfigurationChangeListener(_listener);
    }
  
    volatile iProxyAddressFactory _active_factory=null;
    private final ProxyConfigurationChangeListener _listener=new ProxyConfigurationChangeListener()
    {
        public void proxyConfigurationChanged(BrowserProxySettings in_settings) 
            throws InvalidProxyConfigurationException
        {
            // Only invalidates. The next getCurrentFactory rebuilds from the default settings,
            // ignoring in_settings.
            _active_factory=null;
        }     
    };
}
