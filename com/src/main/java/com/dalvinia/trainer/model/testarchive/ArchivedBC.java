package com.dalvinia.trainer.model.testarchive;

public interface ArchivedBC
{
    /**
     * One past the highest index of a stored virtual user; a deleted one leaves its index empty.
     */
    public int      getNumberVUs();
    
    public ArchivedVU      createVU();
    
    /**
     * Returns null if nothing is stored at that index.
     */
    public ArchivedVU      getVU(int index);
    
    public void     deleteVU(int index);
}
