package com.dalvinia.commandline;

import com.aldelix.util.Debug;
import com.dalvinia.repository.WptRepository;

import java.io.File;

/**
 * Utilities used across the CLI commands
 */
public final class CLIUtils {

    private CLIUtils() {
    }

    /** Helper method to open an existing repository
     * @param repository_file the repository file
     * @return a WptRepository object, or null if the repository cannot be opened
     */
    public static WptRepository OpenRepository(File repository_file) {
        if (!repository_file.exists()) {
            System.out.println("File does not exist: " + repository_file.getAbsolutePath());
            return null;
        }

        WptRepository repository;
        try {
            // Any exception while opening is logged and turned into a null result.
            repository = WptRepository.openExistingRepository(repository_file, null);
        } catch (Exception e) {
            Debug.log.out("ReplayHandler.execute() - unable to open file", e);
            System.out.println("Unable to open file: " + repository_file.getAbsolutePath());
            return null;
        }
        return repository;
    }

}
