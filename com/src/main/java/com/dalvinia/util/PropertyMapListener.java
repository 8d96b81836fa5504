package com.dalvinia.util;

/**
 * Told about changes to a PropertyMap.
 */
public interface PropertyMapListener
{
	/**
	 * The property of the given name was set or removed.
	 */
	public void propertyChanged(String name);
	
	/**
	 * Any number of properties changed at once (load, clear, import).
	 */
	public void propertiesChanged();
}
