package com.dalvinia.trainer.model.testarchive;

public interface TestArchive
{
    /**
     * Number of stored tests.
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
