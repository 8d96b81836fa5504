package com.dalvinia.trainer.model.testarchive;

public interface ArchivedTest
{
    /**
     * Number of stored BCs.
     */
    public int      getNumberBCs();
    
    public ArchivedBC      createBC();
    
    /**
     * Returns null if nothing is stored at that index.
     */
    public ArchivedBC      getBC(int index);
    
    public void     deleteBC(int index);
}
