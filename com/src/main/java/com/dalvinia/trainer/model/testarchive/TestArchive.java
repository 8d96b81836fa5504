package com.dalvinia.trainer.model.testarchive;

public interface TestArchive
{
    /**
     * One past the highest index of a stored test; a deleted one leaves its index empty.
     */
    public int      getNumberTests();
    
    public ArchivedTest    createTest();
    
    public ArchivedTest    getTest(int index);
    
    public void     deleteTest(int index);
    
    /**
     * Removes the whole archive, including all of its contents.
     */
    public void     delete();
}
