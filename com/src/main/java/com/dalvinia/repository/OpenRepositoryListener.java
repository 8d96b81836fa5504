package com.dalvinia.repository;

/** Listener interface to invoke with repository after the async open is complete. */
public interface OpenRepositoryListener
	{
	/** Repository was successfully opened.*/
	public void repositoryOpened(Repository repository);

	/** Repository could not be opened; error_code tells the reason. */
	public void repositoryOpenFailed(String path, int error_code);
	}
