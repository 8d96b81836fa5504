package com.dalvinia.util.modification_listeners;

/**
 * A change to a value of type T, described as a function from the old value to the new one.  A
 * modification of an immutable value returns a new value and leaves the old one as it was.
 */
public interface Modification<T>
{
	/**
	 * Callers must use the returned value rather than rely on target being changed.
	 */
	public T modify(T target);
}
