/*
 * Builds a folder holding a subfolder with a file and a symbolic link to a folder outside it,
 * clears the folder with deleteDirectoryContents, and checks that it is left empty while the file
 * reached through the link survives.
 */
package com.dalvinia.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Clearing folders, as the browsers do with their cache folders.
 */
public class FileUtilitiesTest
{
    @Rule
    public TemporaryFolder _temp = new TemporaryFolder();

    @Test
    public void clearingFolderRemovesLinkButKeepsLinkedFolder() throws Exception
    {
        File outside = _temp.newFolder("outside");
        File kept = new File(outside, "kept.txt");
        assertTrue(kept.createNewFile());
        File folder = _temp.newFolder("cache");
        assertTrue(new File(folder, "sub").mkdir());
        assertTrue(new File(folder, "sub/entry.txt").createNewFile());
        // Following this link while deleting would remove kept.txt; creating it needs a file
        // system that supports symbolic links.
        Files.createSymbolicLink(new File(folder, "link").toPath(), outside.toPath());

        assertTrue(FileUtilities.deleteDirectoryContents(folder));
        // The folder itself stays, with nothing left in it.
        assertEquals(0, folder.list().length);
        assertTrue("file in the linked folder", kept.exists());
    }
}
