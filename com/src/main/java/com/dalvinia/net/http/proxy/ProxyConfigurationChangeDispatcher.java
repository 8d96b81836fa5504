package com.dalvinia.net.http.proxy;

import com.aldelix.browser.BrowserProxySettings;

import java.util.ArrayList;
import java.util.List;

/**
 * A dispatching class for passing on proxy configuration change notifications
 * to other classes.
 */
class ProxyConfigurationChangeDispatcher implements ProxyConfigurationChangeListener 
{

	public void proxyConfigurationChanged(BrowserProxySettings in_settings)
	throws InvalidProxyConfigurationException
	{
		// Listeners are notified in reverse order of registration.
		for (int i = _listeners.size()-1; i >= 0; i--)
			_listeners.get(i).proxyConfigurationChanged(in_settings);
	}

    public void addListener(ProxyConfigurationChangeListener in_listener)
    {
        _listeners.add(in_listener);
    }

    public void removeListener(ProxyConfigurationChangeListener in_listener)
    {
        _listeners.remove(in_listener);
    }
    
    private final List<ProxyConfigurationChangeListener> _listeners = new ArrayList<ProxyConfigurationChangeListener>(1);
}
