package com.dalvinia.net.http.proxy;

import com.aldelix.browser.BrowserProxySettings;

/**
 * Listener for notification when proxy configuration changes.
 * This is to allow subscribers to change the proxy calculator.
 */
public interface ProxyConfigurationChangeListener
{
	/**
	 * Listener that is notified when proxy settings change
	 * @param in_settings new proxy settings
	 * @throws InvalidProxyConfigurationException if the settings are invalid
	 */
	public void proxyConfigurationChanged(BrowserProxySettings in_settings)
	throws InvalidProxyConfigurationException;
}
