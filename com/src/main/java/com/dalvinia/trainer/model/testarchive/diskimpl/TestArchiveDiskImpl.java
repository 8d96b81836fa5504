/*
 * Root of the disk archive: a directory whose tests are subdirectories T0, T1 and so on, each
 * opened as an ArchivedTestDiskImpl.
 */
package com.dalvinia.trainer.model.testarchive.diskimpl;

import com.dalvinia.trainer.model.testarchive.ArchivedTest;
import com.dalvinia.trainer.model.testarchive.TestArchive;

import java.io.File;

public class TestArchiveDiskImpl extends FilesystemNode
                                        implements TestArchive
{
    public TestArchiveDiskImpl(File root)
    {
        // Creates the root directory if it is absent. Throws IllegalArgumentException if the path
        // is an existing plain file.
        super(root);
    }
    
    public int      getNumberTests()
    {
        return getNumberSubnodes();
    }
    
    public ArchivedTest    createTest()
    {
        // The new test takes the number one past the highest existing T directory. With T0 and T2
        // present, it becomes T3.
        File subroot = createSubnode();
        
        return new ArchivedTestDiskImpl(subroot);
    }
    
    public ArchivedTest   getTest(int index)
    {
        File subroot = getSubnode(index);
        
        // Only wraps an existing directory, so asking for a deleted index does not recreate it.
        if (subroot != null)
            return new ArchivedTestDiskImpl(subroot);
        
        return null;
    }
    
    public void     deleteTest(int index)
    {
        deleteSubnode(index);
    }
    
    public void     delete()
    {
        // Removes the root directory itself along with every test beneath it.
        deleteAllNodes();
    }
    
    protected String        getSubnodePrefix()
    {
        return "T";
    }
}
