/*
 * Stores one test as a directory whose BCs are subdirectories BC0, BC1 and so on, each opened as
 * an ArchivedBCDiskImpl.
 */
package com.dalvinia.trainer.model.testarchive.diskimpl;

import com.dalvinia.trainer.model.testarchive.ArchivedBC;
import com.dalvinia.trainer.model.testarchive.ArchivedTest;

import java.io.File;

public class ArchivedTestDiskImpl extends FilesystemNode
                                        implements ArchivedTest
{
    public ArchivedTestDiskImpl(File root)
    {
        super(root);
    }
    
    public int      getNumberBCs()
    {
        return getNumberSubnodes();
    }
    
    public ArchivedBC      createBC()
    {
        // Picks one past the highest BC number. With BC0 and BC2 present, the new BC is created as
        // BC3.
        File subroot = createSubnode();
        
        return new ArchivedBCDiskImpl(subroot);
    }
    
    public ArchivedBC      getBC(int index)
    {
        File subroot = getSubnode(index);
        
        // Checked first because constructing the wrapper would recreate a deleted BC directory as
        // an empty one.
        if (subroot == null)
            return null;
        
        return new ArchivedBCDiskImpl(subroot);
    }
    
    public void     deleteBC(int index)
    {
        deleteSubnode(index);
    }
    
    protected String        getSubnodePrefix()
    {
        return "BC";
    }
}
