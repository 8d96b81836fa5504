/*
 * Receives save queue events: scheduling, the start of a save, and completion.
 */
package com.dalvinia.repository;

public interface RepositorySaveListener {
    public void saveScheduled(int saveQueueSize);

    public void saveStarted(Repository rep);

    public void saveCompleted(int saveQueueSize);
    
}
