package com.dalvinia.trainer.model.testarchive;

public interface ArchivedBC
{
    /**
     * Number of stored virtual users.
     */
    public int      getNumberVUs();
    
    public ArchivedVU      createVU();
    
    /**
     * Returns null if nothing is stored at that index.
     */
    public ArchivedVU      getVU(int index);
    
    public void     deleteVU(int index);
}
