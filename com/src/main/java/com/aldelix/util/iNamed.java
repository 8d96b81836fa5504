package com.aldelix.util;

/**
 * An object with a user-visible name that can be changed.
 */
public interface iNamed
{
	/**
	 * The name shown to users; setName changes what this returns.
	 */
	public String getName();

	public void setName(String name);
}
