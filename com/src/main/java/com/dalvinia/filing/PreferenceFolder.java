package com.dalvinia.filing;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Ordered folder chain. Index 0 holds the writable destinations, and later folders only supply
 * installed sources.
 */
public class PreferenceFolder {
    /*
     * Creates an OR condition -- return all matching files found in any location
     */
    public PreferenceFolder(String folder_name) {
        // Preferences come before config, so user copies shadow shipped defaults. Unlike the
        // varargs constructor, these folders need not exist.
        _folder_chain = new File[] { new File(SystemProperties.getPreferencesFileLocation(), folder_name),
                new File(SystemProperties.getConfigFileLocation(), folder_name) };
    }

    /**
     * Creates a preference folder from folders that exist
     *
     * @param folder_chain
     *            ordered folders to consider, all must exist or an {@link IllegalArgumentException} will be thrown
     */
    public PreferenceFolder(File... folder_chain) {
        // At least one folder is required, because index 0 is always the destination folder.
        if (folder_chain.length == 0) {
            throw new IllegalArgumentException();
        }
        for (File folder : folder_chain) {
            if (!folder.exists() || !folder.isDirectory()) {
                throw new IllegalArgumentException(
                        "Folder does not exist! This might be because your working directory is not set correctly.");
            }
        }
        _folder_chain = folder_chain;
    }

    /**
     * Searches all folders in the OR chain for matching files (first file found for each name wins)
     *
     * @param extension
     *            if not null, resolved files must end with this extension. This extension is not used as a delimiter.
     * @return collection of files
     */
    public Collection<PreferenceFile> listFiles(String extension) {
        // A single filter is used for the whole listing. It remembers accepted names, so a name
        // found in an earlier folder hides the same name in later ones.
        FilenameFilter filter = createFilter(extension);
        Collection<PreferenceFile> files = new ArrayList<PreferenceFile>(15);

        // first search the primary folder
        File[] file_list = _folder_chain[0].listFiles(filter);
        // listFiles returns null when the folder is missing or cannot be read.
        if (file_list != null) {
            for (File file : file_list) {
                // Files already in the primary folder still look up an installed source in later
                // folders, so isRemovable is false when defaults exist.
                files.add(getPreferenceFile(file.getName(), file));
            }
        }

        // now search all other folders
        for (int ii = 1; ii < _folder_chain.length; ++ii) {
            file_list = _folder_chain[ii].listFiles(filter);
            if (file_list != null) {
                for (File file : file_list) {
                    URL url = convert(file);
                    if (url != null) {
                        // Files found only in later folders get their destination in the primary
                        // folder, so edits land there.
                        files.add(new PreferenceFile(url, new File(_folder_chain[0], file.getName())));
                    }
                }
            }
        }

        return files;
    }

    public PreferenceFile getPreferenceFile(String file_name) {
        return getPreferenceFile(file_name, new File(_folder_chain[0], file_name));
    }

    private PreferenceFile getPreferenceFile(String file_name, File dest_file) {
        URL source = null;

        // verify the file exists somewhere (this is first match wins)
        for (int ii = 1; ii < _folder_chain.length && source == null; ++ii) {
            File other_file = new File(_folder_chain[ii], file_name);
            if (other_file.exists()) {
                source = convert(other_file);
            }
        }

        return new PreferenceFile(source, dest_file);
    }

    private static URL convert(File f) {
        URL url = null;
        try {
            url = f.toURL();
        } catch (MalformedURLException e) {
            // still continue
            Debug.log.out("PreferenceFolder.convert() - error resolving file " + f, e);
        }
        return url;
    }

    protected FilenameFilter createFilter(String extension) {
        return new PreferenceFileFilter(extension);
    }

    public synchronized PreferenceFile createUniqueFile(String prefix, String suffix) throws IOException {
        // The whole chain is passed in when choosing the name, and the file itself is created in
        // the primary folder.
        File f = new File(_folder_chain[0], FileUtilities.createUniqueFileName(prefix, suffix, _folder_chain));
        PreferenceFile pref_file = new PreferenceFile(null, f);
        pref_file.verifyPath();
        // createNewFile returns false if the file already exists. synchronized only serializes
        // callers on this instance.
        if (!f.createNewFile()) {
            throw new IOException("Unable to create file " + f);
        }
        return pref_file;
    }

    // /////////////////////////////////////////////////////////////////////////////////
    // inner classes and interfaces
    // /////////////////////////////////////////////////////////////////////////////////

    /**
     * Resolves files in any of the search folders that match files in the earlier folders
     */
    protected static class PreferenceFileFilter implements FilenameFilter {
        /**
         * Constructor.
         *
         * @param extension
         *            if not null, resolved files must end with this extension. This extension is not used as a
         *            delimiter.
         */
        protected PreferenceFileFilter(String extension) {
            _extension = extension;
        }

        /**
         * Return true if the file name matches the pattern and has not been accepted already.
         *
         * @param dir
         * @param name
         * @return true if the file name matches the pattern and has not been accepted already; false otherwise.
         */
        @Override
        public boolean accept(File dir, String name) {
            // The extension is checked first, so names that don't match are never recorded.
            // Set.add returns false for a name seen before, which rejects duplicates. With
            // "properties" and no dot, "myproperties" also matches.
            if ((_extension != null && !name.endsWith(_extension)) || !_found.add(name)) {
                return false;
            }
            return true;
        }

        /** Files found that have already been resolved by earlier folders */
        private final Set<String> _found = new HashSet<String>();
        protected final String _extension;
    }

    // /////////////////////////////////////////////////////////////////////////////////
    // variables
    // /////////////////////////////////////////////////////////////////////////////////
    private final File[] _folder_chain;
}
