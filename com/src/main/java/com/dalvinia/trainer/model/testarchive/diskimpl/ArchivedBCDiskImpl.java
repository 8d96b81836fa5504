/*
 * Stores a BC as a directory whose virtual users are subdirectories VU0, VU1 and so on, each
 * wrapped in an ArchivedUVDiskImpl.
 */
package com.dalvinia.trainer.model.testarchive.diskimpl;

import com.dalvinia.trainer.model.testarchive.ArchivedBC;
import com.dalvinia.trainer.model.testarchive.ArchivedVU;

import java.io.File;

public class ArchivedBCDiskImpl extends FilesystemNode
                                        implements ArchivedBC
{
    public ArchivedBCDiskImpl(File root)
    {
        super(root);
    }
    
    public int      getNumberVUs()
    {
        // The count is one past the highest VU number, so indices below it may still return null.
        return getNumberSubnodes();
    }
    
    public ArchivedVU      createVU()
    {
        File subroot = createSubnode();
        
        return new ArchivedUVDiskImpl(subroot);
    }
    
    public ArchivedVU      getVU(int index)
    {
        File subroot = getSubnode(index);
        
        // Returning null matters here: wrapping a missing index would mkdir it through the
        // FilesystemNode constructor.
        if (subroot == null)
            return null;
        
        return new ArchivedUVDiskImpl(subroot);
    }
    
    public void     deleteVU(int index)
    {
        deleteSubnode(index);
    }
    
    protected String        getSubnodePrefix()
    {
        return "VU";
    }
}
