/*
 * Callback run with the repository once a scheduled save has finished.
 */
package com.dalvinia.repository;

public interface RepositorySaveCompletionOperation {
    public void repositorySaved(Repository rep);
}
