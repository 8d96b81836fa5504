package com.dalvinia.net.http.proxy;

/**
 * Uses the proxy settings of the system the strategy runs on, looked up each time.
 */
public class SelectDefaultProxyStrategy implements ProxySelectionStrategy
{
	public iProxyAddressFactory getProxyCalculator()
	{
		return ProxyAddressFactoryFactory.createDefault();
	}

	/**
	 * All instances of the same class are equal, as they hold nothing.
	 */
	@Override
	public boolean equals(Object obj)
	{
		// Comparing exact classes keeps subclasses from being equal to this class, which matches
		// hashCode().
		return obj != null && obj.getClass() == getClass();
	}

	@Override
	public int hashCode()
	{
		return getClass().hashCode();
	}

	private static final long serialVersionUID = 1L;
}
