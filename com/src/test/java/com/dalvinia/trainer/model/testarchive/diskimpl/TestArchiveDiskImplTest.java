package com.dalvinia.trainer.model.testarchive.diskimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.dalvinia.trainer.model.testarchive.TestArchive;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The session-log archive that a load engine writes its tests into, read back by index after
 * one of them was deleted.
 */
public class TestArchiveDiskImplTest
{
    @Rule
    public TemporaryFolder _temp = new TemporaryFolder();

    @Test
    public void theHighestTestIsReachedAfterAMiddleOneIsDeleted() throws Exception
    {
        TestArchive archive = new TestArchiveDiskImpl(_temp.newFolder("sessionlogs"));
        archive.createTest();
        archive.createTest();
        archive.createTest();

        archive.deleteTest(1);

        assertEquals(3, archive.getNumberTests());
        assertNull(archive.getTest(1));
        assertNotNull(archive.getTest(2));
    }
}
