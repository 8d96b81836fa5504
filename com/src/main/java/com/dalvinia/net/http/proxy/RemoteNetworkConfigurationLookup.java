/*
 * Declares remote lookups that find one network description by name, list the active networks, and
 * fetch the browser proxy settings for a network; every call may throw IOException.
 */
package com.dalvinia.net.http.proxy;

import com.aldelix.browser.BrowserProxySettings;

import java.io.IOException;
import java.util.List;

/**
 * Describes the remote access to network and proxy configurations.
 * 
 */
public interface RemoteNetworkConfigurationLookup {
	public RemoteNetworkDescription getNetworkDescription(String name) throws IOException;
	public List<RemoteNetworkDescription> getActiveNetworks() throws IOException;
	public BrowserProxySettings getProxySettings(String network_id) throws IOException;
}
