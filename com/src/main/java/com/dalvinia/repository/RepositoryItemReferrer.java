package com.dalvinia.repository;

/**
 * Gives the ID and an optional name of an item that refers to the repository.
 */
public interface RepositoryItemReferrer
{
	/** Get ID of item that references the repository. */
	RepositoryItemID getId();
	
	/** Get "name" of item that references the repository -may be null.*/
	String getName();
}
