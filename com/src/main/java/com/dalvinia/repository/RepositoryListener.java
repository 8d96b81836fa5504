package com.dalvinia.repository;

/**
 * The item is passed as Object, so items of any stored kind can arrive here.
 */
public interface RepositoryListener
	{
	/** Item has been added to repository. */
	public void itemAdded(Repository repository, Object item);
	/** Item has been removed from repository. */
	public void itemRemoved(Repository repository, Object item);
	}
