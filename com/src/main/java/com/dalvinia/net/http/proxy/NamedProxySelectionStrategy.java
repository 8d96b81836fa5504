/*
 * Resolves a proxy address factory by configuration name. Each call to getProxyCalculator looks
 * the name up in the ProxyConfigurationManager singleton and builds a fresh factory from whatever
 * settings are registered under it, so later changes to that configuration are picked up. Equality
 * and hashing rest on the name alone.
 */
package com.dalvinia.net.http.proxy;

import com.aldelix.browser.BrowserProxySettings;
import com.aldelix.util.TextFactory;

import java.util.NoSuchElementException;

/** A proxy selection strategy that consults the named configuration through the proxy configuration
  * manager each time its proxy calculator is requested. */
public class NamedProxySelectionStrategy implements ProxySelectionStrategy
{
	public NamedProxySelectionStrategy(BrowserProxySettings settings)
	{
		// Only the name is kept; the settings object passed in is not retained.
		this(settings.getName());
	}
	
	public NamedProxySelectionStrategy(String config_name)
	{
		_configuration_name = config_name;
	}
	
	public iProxyAddressFactory getProxyCalculator()
	{
		BrowserProxySettings config = ProxyConfigurationManager.getInstance().getConfigByName(_configuration_name);
		if (config == null)
		{
			// A name with no registered configuration fails here, when the calculator is
			// requested, rather than at construction.
			throw new NoSuchElementException(TextFactory.getText("NamedProxySelectionStrategy.missing_config", new Object[]{_configuration_name}));
		}
		return ProxyAddressFactoryFactory.create(config);
	}

	public String getConfigName()
	{
		return _configuration_name;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof NamedProxySelectionStrategy && _configuration_name.equals(((NamedProxySelectionStrategy)obj)._configuration_name);
	}
	
	@Override
	public int hashCode()
	{
		return getClass().hashCode() ^ _configuration_name.hashCode();
	}
	
	private final String _configuration_name;

	private static final long serialVersionUID = 3532877581722344867L;
}
