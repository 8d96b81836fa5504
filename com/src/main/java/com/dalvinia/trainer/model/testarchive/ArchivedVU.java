package com.dalvinia.trainer.model.testarchive;

public interface ArchivedVU
{
    /**
     * Number of stored repeats.
     */
    public int                  getNumberVURepeats();
    
    public ArchivedVURepeat    createVURepeat();
    
    /**
     * Returns null if nothing is stored at that index.
     */
    public ArchivedVURepeat    getVURepeat(int index);
    
    public void                 deleteVURepeat(int index);
}
