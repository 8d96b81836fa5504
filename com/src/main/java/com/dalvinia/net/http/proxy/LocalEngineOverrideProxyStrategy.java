/*
 * Pairs the default-proxy selection inherited from SelectDefaultProxyStrategy with a second,
 * non-null strategy that getRemoteStrategy hands out unchanged; equality and hashing combine both
 * parts.
 */
package com.dalvinia.net.http.proxy;

/**
 * A strategy that selects the default proxy locally and carries
 * another strategy for remote use. */
public class LocalEngineOverrideProxyStrategy extends SelectDefaultProxyStrategy implements RemoteProxySelectionStrategy
{
	public LocalEngineOverrideProxyStrategy(ProxySelectionStrategy remote_strategy)
	{
		// Rejecting null here lets equals and hashCode dereference _remote_strategy without
		// further checks.
		if (remote_strategy == null) 
			throw new NullPointerException("strategy");
		_remote_strategy = remote_strategy;
	}

	public ProxySelectionStrategy getRemoteStrategy()
	{
		return _remote_strategy;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		// The cast and the remote comparison run only after super.equals has returned true.
		return super.equals(obj) && _remote_strategy.equals(((LocalEngineOverrideProxyStrategy)obj)._remote_strategy);
	}
	
	@Override
	public int hashCode()
	{
		return super.hashCode() ^ _remote_strategy.hashCode();
	}
	
	private final ProxySelectionStrategy _remote_strategy;

	private static final long serialVersionUID = -7513937689631584577L;
}
