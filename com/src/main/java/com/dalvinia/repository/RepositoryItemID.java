/*
 * Identifies a stored repository item and gives that identity as a string.
 */
package com.dalvinia.repository;

public interface RepositoryItemID
{
	public String asString();
}
