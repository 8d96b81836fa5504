/*
 * After a repository finishes saving, appends it to the manager's repository list; a null manager
 * is rejected at construction.
 */
package com.dalvinia.repository;

public class AddRepositoryOperation implements RepositorySaveCompletionOperation
{
 public void repositorySaved(Repository repository)
 {
	 _manager.getRepositoryList().add(repository);
 }
	
 AddRepositoryOperation ( RepositoryManager manager)
 	{
	 if (manager == null) throw new NullPointerException();
	 _manager = manager;
	}
 private final RepositoryManager _manager;
}
