package com.aldelix.util;

/**
 * Creates the iSystem for the operating system the program runs on.
 */
public interface iSystemFactory
{
	/**
	 * Determines the operating system and creates its iSystem.
	 */
	public void init();

	/**
	 * @return the system object, created by init() on first use.
	 */
	public iSystem getSystem();
}
