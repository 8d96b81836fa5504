package com.dalvinia.net.http.proxy;

/**
 * Configuration that can either hold its own proxy strategy or defer to a parent configuration.
 */
public interface InheritableProxyStrategyConfiguration extends ProxyStrategyConfiguration
{
	/**
	 * Restores the proxy selection strategy configuration object to defer to the parent/global config. */
	void resetDefault();

	/**
	 * Indicates if using this configuration defers to the parent configuration object. */
	boolean isUsingDefault();
	
	/**
	 * Returns the parent proxy selection strategy configuration object, which is used when this configuration defers to the parent. */
	ProxyStrategyConfiguration getParent();
}
