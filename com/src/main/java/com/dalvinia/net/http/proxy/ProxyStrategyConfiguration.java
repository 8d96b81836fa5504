package com.dalvinia.net.http.proxy;

import java.io.IOException;

/**
 * This interface provides access to behavior applied to explicit control over proxy behavior.
 * Implementations of this class allow for the setting of proxy settings.
 *
 */
public interface ProxyStrategyConfiguration
{
	/**
	 * make_active controls whether the new strategy takes effect at once.
	 */
	public void setStrategy(ProxySelectionStrategy strategy, boolean make_active) throws IOException;
	public ProxySelectionStrategy getStrategy();

	public boolean willProxifyTestcase();
	public void resetDefault();
}
