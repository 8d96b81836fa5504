package com.dalvinia.trainer.model.testarchive;

public interface ArchivedVU
{
    /**
     * One past the highest index of a stored repeat; a deleted one leaves its index empty.
     */
    public int                  getNumberVURepeats();
    
    public ArchivedVURepeat    createVURepeat();
    
    /**
     * Returns null if nothing is stored at that index.
     */
    public ArchivedVURepeat    getVURepeat(int index);
    
    public void                 deleteVURepeat(int index);
}
