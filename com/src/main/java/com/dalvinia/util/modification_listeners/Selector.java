package com.dalvinia.util.modification_listeners;

/**
 * Reads and writes one property of values of type T.
 *
 * @param <T> the type holding the property
 * @param <V> the type of the property
 */
public interface Selector<T, V>
{
	/**
	 * Sets the property of target to value.
	 * @return the target with the property set, which may be target itself or a new value
	 */
	public T set(T target, V value);
	
	/**
	 * Reads the property of target; after set, read it from the returned target, which may not be
	 * target itself.
	 */
	public V get(T target);
}
