package com.dalvinia.util;

/**
 * An object that listeners of type L can be registered with.
 */
public interface ListenerManager<L>
{
	/**
	 * How duplicate or unknown listeners are handled is left to each implementation.
	 */
	public void addListener(L listener);
	
	public void removeListener(L listener);
}
