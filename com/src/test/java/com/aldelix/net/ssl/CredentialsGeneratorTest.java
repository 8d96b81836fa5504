package com.aldelix.net.ssl;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The root CA that the recording proxy signs its server certificates with, generated in a new
 * preferences folder.
 */
public class CredentialsGeneratorTest {

    @Rule
    public TemporaryFolder _temp = new TemporaryFolder();

    @Test
    public void theRootKeyStoreIsReadableByItsOwnerAlone() throws Exception {
        String home = System.getProperty("user.home");
        System.setProperty("user.home", _temp.getRoot().getPath());
        try {
            new CredentialsGenerator().init();
            assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(CredentialsGenerator.getRootcaFile().toPath())));
        } finally {
            System.setProperty("user.home", home);
        }
    }
}
