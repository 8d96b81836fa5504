/*
 * Tests of saving a WptRepository to disk. The first test saves once to create the file, then
 * turns off backups through the system property and makes the overridden saveTrainerFile throw
 * after the superclass has written, and expects the file to still exist after the failed save. The
 * second saves an extended repository holding one load test result to one file and then to a
 * second file. It reopens the second file and expects the result's metric map to be readable from
 * it.
 */
package com.dalvinia.repository;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.aldelix.process.iProcessListener;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.repository.extended.ExtendedWptRepository;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Saving over an existing repository file without a backup copy, where the save fails after the
 * file was written (as a failing check of the extended item storage does); and saving an extended
 * repository to another file.
 */
public class WptRepositorySaveOperationTest
{
    /**
     * TemporaryFolder gives each test a new directory of its own, removed after the test.
     */
    @Rule
    public TemporaryFolder _temp = new TemporaryFolder();

    /**
     * The test and the anonymous subclass share this flag; it stays false for the first save so
     * that save succeeds and creates the file.
     */
    private boolean _fail_after_writing = false;

    @Test
    public void failedSaveWithoutBackupKeepsTheRepositoryFile() throws Exception
    {
        WptRepository repository = new WptRepository()
        {
            @Override
            protected void saveTrainerFile(File output_destination, iProcessListener listener) throws IOException
            {
                // The superclass writes first, so the exception below simulates a failure after
                // the file was written rather than before.
                super.saveTrainerFile(output_destination, listener);
                if (_fail_after_writing)
                    throw new IOException("check after writing failed");
            }
        };
        File file = new File(_temp.getRoot(), "project.wpt");
        repository.save(file);
        assertTrue(file.exists());

        // The property lives in a process-wide instance, so the finally block removes it again and
        // later tests keep the default behaviour.
        SystemProperties.getInstance().put("BackupRepositoryOnSave", "false");
        try
        {
            _fail_after_writing = true;
            repository.save(file);
            fail("the save should fail");
        }
        catch (IOException expected)
        {
        }
        finally
        {
            SystemProperties.getInstance().remove("BackupRepositoryOnSave");
        }
        assertTrue("the repository file is still there", file.exists());
    }

    @Test
    public void anExtendedRepositorySavedToAnotherFileTakesItsStoredItemsAlong() throws Exception
    {
        ExtendedWptRepository repository = new ExtendedWptRepository();
        repository.addLoadtestResult(new LoadtestResult(new LoadProfile("profile")));
        // This first save gives the repository its own file, so the save below writes to a
        // different file than the one it already has.
        repository.save(new File(_temp.getRoot(), "project.wptx"));
        File copy = new File(_temp.getRoot(), "copy.wptx");
        repository.save(copy);

        WptRepository reopened = WptRepository.openExistingRepository(copy, null);
        try
        {
            // Index 0 is the single load test result added above.
            assertNotNull("the result's metrics are read from the copy's storage", reopened.getTestResultList().get(0).getMetricSetMap());
        }
        finally
        {
            // Closing in finally releases the reopened repository even when the assertion fails.
            reopened.close();
        }
    }
}
