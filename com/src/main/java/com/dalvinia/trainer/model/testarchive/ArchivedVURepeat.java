/*
 * Contract for one stored virtual-user repeat: a numbered set of transaction entries plus one log
 * file.
 */
package com.dalvinia.trainer.model.testarchive;

import com.dalvinia.net.http.HttpTransaction;

import java.io.File;

public interface ArchivedVURepeat
{
    public int                  getNumberTransacations();
    
    public File                  createTransaction();
    
    public HttpTransaction                  getTransaction(int index);
    
    public void                  removeTransaction(int index);
    
    public File                  getLogfile();
}
