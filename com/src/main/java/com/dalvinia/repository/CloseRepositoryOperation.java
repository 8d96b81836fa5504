/*
 * After a repository finishes saving, asks the manager to close it without saving again; a null
 * manager is rejected.
 */
package com.dalvinia.repository;

public class CloseRepositoryOperation implements RepositorySaveCompletionOperation
{
 public void repositorySaved(Repository repository)
 {
	 _manager.closeWithoutSave(repository);
 }
	
 CloseRepositoryOperation ( RepositoryManager manager)
 	{
	 if (manager == null) throw new NullPointerException();
	 _manager = manager;
	}
 private final RepositoryManager _manager;
}
