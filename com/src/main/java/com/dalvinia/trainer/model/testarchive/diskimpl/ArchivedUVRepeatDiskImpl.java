/*
 * Stores one repeat as a directory holding numbered transaction files T0.txt, T1.txt and so on,
 * plus a fixed log.txt.
 */
package com.dalvinia.trainer.model.testarchive.diskimpl;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.trainer.model.testarchive.ArchivedVURepeat;

import java.io.File;

public class ArchivedUVRepeatDiskImpl extends FilesystemNode
                                        implements ArchivedVURepeat
{
    public ArchivedUVRepeatDiskImpl(File root)
    {
        super(root);
    }
    
    public int      getNumberTransacations()
    {
        return 0;
    }
    
    public File                  createTransaction()
    {
        // Starts from the count of entries whose names begin with T and steps up past any name
        // already taken. Returns null if creating the file throws IOException.
        return createNumberedLeaf("T", ".txt");
    }
    
    public HttpTransaction                  getTransaction(int index)
    {
        return null;
    }
    
    public void     removeTransaction(int index)
    {
        
    }

    protected String getSubnodePrefix()
    {
        return null;
    }
    
    public File getLogfile()
    {
            // Only builds the path; the log file is not created here.
            return new File(_root, "log.txt");
    }
}
