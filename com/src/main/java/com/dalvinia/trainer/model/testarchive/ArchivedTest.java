package com.dalvinia.trainer.model.testarchive;

public interface ArchivedTest
{
    /**
     * One past the highest index of a stored BC; a deleted one leaves its index empty.
     */
    public int      getNumberBCs();
    
    public ArchivedBC      createBC();
    
    /**
     * Returns null if nothing is stored at that index.
     */
    public ArchivedBC      getBC(int index);
    
    public void     deleteBC(int index);
}
