package com.dalvinia.net.hostname;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the resolver factories: each resolver built gets the listeners registered here at the
 * time it is built.
 */
public abstract class AbstractHostnameResolverFactory implements HostnameResolverFactory
{
	/**
	 * Builds a new resolver; {@link #createResolver()} then finishes it.
	 */
	protected abstract HostnameResolver constructResolver();


	/**
	 * Adds the listeners of this factory to a newly built resolver.
	 */
	protected void finishInitialization(HostnameResolver resolver)
	{
		// Only the listeners registered at this moment are copied. Later changes to the factory do
		// not reach resolvers already built.
		for (HostnameResolverListener listener : getListeners())
			resolver.addListener(listener);
	}


	public HostnameResolver createResolver()
	{
		HostnameResolver resolver = constructResolver();
		// Listeners are added after construction, so constructResolver sees none of them on the
		// new resolver.
		finishInitialization(resolver);
		return resolver;
	}


	//----- Listeners -----------------------------------------------------------------------------
	public void addListener(HostnameResolverListener listener)
	{
		// Duplicates are kept out, so finishInitialization never adds the same listener twice.
		getListeners().addIfAbsent(listener);
	}


	public void removeListener(HostnameResolverListener listener)
	{
		getListeners().remove(listener);
	}


	private CopyOnWriteArrayList<HostnameResolverListener> getListeners()
	{
		return _listeners;
	}


	/**
	 * This class is not serializable, so a subclass read back from a stream starts with no
	 * listeners.
	 */
	private final CopyOnWriteArrayList<HostnameResolverListener> _listeners = new CopyOnWriteArrayList<HostnameResolverListener>();
}
