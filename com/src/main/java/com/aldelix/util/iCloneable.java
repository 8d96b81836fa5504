package com.aldelix.util;

/**
 * An object that can be copied: clone() makes a shallow copy, deepClone() also copies the
 * objects it holds.
 */
public interface iCloneable extends Cloneable
{
	/**
	 * Redeclared public, since Object.clone is protected and cannot be called through this
	 * interface.
	 */
	public Object clone() throws CloneNotSupportedException;

	public Object deepClone() throws CloneNotSupportedException;
}
