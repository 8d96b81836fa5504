/*
 * Abstract save job passed to the save manager: it knows its repository, destination and optional
 * completion step, performs the write, and notifies afterwards. The static factory maps a
 * repository to its concrete job.
 */
package com.dalvinia.repository;

import com.aldelix.process.iProcessListener;

import java.io.File;
import java.io.IOException;

public abstract class RepositorySaveOperation {
    public abstract void performSave() throws IOException;
    
    public abstract void saveAndNotify() throws IOException;
    
    public abstract void notifyRepositorySaved();
    
    public abstract void setDestination(File destination);
    
    public abstract File getDestination();
    
    public abstract RepositorySaveCompletionOperation getSaveCompletionOperation();
    
    public abstract Repository getRepository();
    
    /**
     * Only WptRepository and its subclasses are supported; anything else, null included, throws
     * UnsupportedOperationException.
     */
    public static RepositorySaveOperation createSaveOperation(Repository rep, File destination, RepositorySaveCompletionOperation completion_op, iProcessListener listener) {
        if(rep instanceof WptRepository) {
            return new WptRepositorySaveOperation((WptRepository)rep, destination, completion_op, listener);
        } 
        
        throw new UnsupportedOperationException("No other repository types are supported");
    }
}
