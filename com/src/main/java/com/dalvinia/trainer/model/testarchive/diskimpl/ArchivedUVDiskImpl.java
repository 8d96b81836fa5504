/*
 * Stores one virtual user as a directory whose repeats are subdirectories R0, R1 and so on, each
 * opened as an ArchivedUVRepeatDiskImpl.
 */
package com.dalvinia.trainer.model.testarchive.diskimpl;

import com.dalvinia.trainer.model.testarchive.ArchivedVU;
import com.dalvinia.trainer.model.testarchive.ArchivedVURepeat;

import java.io.File;

public class ArchivedUVDiskImpl extends FilesystemNode
                                        implements ArchivedVU
{
    public ArchivedUVDiskImpl(File root)
    {
        super(root);
    }
    
    public int      getNumberVURepeats()
    {
        return getNumberSubnodes();
    }
    
    public ArchivedVURepeat    createVURepeat()
    {
        // The new repeat's number is one past the highest existing R directory. Gaps left by
        // deleteVURepeat are not reused.
        File subroot = createSubnode();
        
        return new ArchivedUVRepeatDiskImpl(subroot);
    }
    
    public ArchivedVURepeat    getVURepeat(int index)
    {
        File subroot = getSubnode(index);
        
        // Null for an absent repeat. The wrapper's constructor would otherwise create the
        // directory.
        if (subroot == null)
            return null;
        
        return new ArchivedUVRepeatDiskImpl(subroot);
    }
    
    public void     deleteVURepeat(int index)
    {
        deleteSubnode(index);
    }
    
    protected String        getSubnodePrefix()
    {
        // Only directories matching R followed by one to nine digits are counted as repeats.
        return "R";
    }
}
