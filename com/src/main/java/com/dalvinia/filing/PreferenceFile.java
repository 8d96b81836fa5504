package com.dalvinia.filing;

import com.aldelix.net.StreamUtils;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Pairs an installed, read-only source URL with a writable destination file. Once the destination
 * exists, it replaces the installed source for reading.
 */
public class PreferenceFile {
    /**
     * Create a PreferenceFile by name.
     *
     * <pre>
     * Searches in the following locations for the file:
     *  (1) workspace ({@link SystemProperties#getPreferencesFileLocation()})
     *  (2) product-or-suite directory ({@link SystemProperties#getConfigFileLocation()})
     *  (3) java classpath location ({config/}[name])
     * </pre>
     *
     * @param name
     */
    public PreferenceFile(String name) {
        // The destination is always under the preferences location. Only the config location and
        // the classpath are searched for an installed source, so the workspace entry in the list
        // above takes effect only through an existing destination.
        this(lookupSource(name), new File(SystemProperties.getPreferencesFileLocation(), name));
    }

    /**
     * Assist in creating a temporary preference file
     *
     * @param source
     * @param prefix
     * @param suffix
     * @throws IOException
     */
    public PreferenceFile(File source, String prefix, String suffix) throws IOException {
        this(source != null ? source.toURL() : null, File.createTempFile(prefix, suffix));
        // Register deletion on exit before deleting, so the file is removed at exit even if it is
        // recreated later.
        _destination.deleteOnExit();
        // createTempFile leaves an empty file behind. Removing it keeps the destination absent, so
        // getSource keeps returning the given source until something is written.
        _destination.delete();
    }

    PreferenceFile(URL source, File destination) {
        _source = source;
        _destination = destination;
    }

    public File getDestination() {
        return _destination;
    }

    public boolean deleteDestination() {
        // A destination that does not exist counts as successfully deleted.
        return !_destination.exists() ? true : _destination.delete();
    }

    public OutputStream openDestination() throws IOException {
        verifyPath();
        return new FileOutputStream(_destination);
    }

    /** Verify the path to this file exists, creating it on demand if it does not exist */
    void verifyPath() {
        if (!_destination.exists()) {
            File path = _destination.getParentFile();
            if (path != null && !path.exists()) {
                path.mkdirs();
            }
        }
    }

    /** Is this file removable, i.e. does it never contain shipped defaults */
    public boolean isRemovable() {
        // Removable only when there is no installed source to fall back to and the destination is
        // absent or writable.
        return (_source == null && (!_destination.exists() || _destination.canWrite()));
    }

    public URL getSource() {
        // An existing destination always wins. If its URL cannot be built, this falls back to the
        // installed source.
        if (isDestinationCurrentSource()) {
            try {
                return _destination.toURL();
            } catch (MalformedURLException e) {
                Debug.log.out("PreferenceFile.getDatasource() for file " + _destination, e);
            }
        }
        return _source;
    }

    public URL getInstalledSource() {
        return _source;
    }

    public InputStream openSource() throws IOException {
        URL source = getSource();

        if (source == null) {
            // Neither a destination nor an installed source exists.
            throw new FileNotFoundException();
        } else {
            return source.openStream();
        }
    }

    public boolean isDestinationCurrentSource() {
        return _destination.exists();
    }

    public void makeDestinationIntoSource() throws IOException {
        // don't do anything if no source or destination exists already
        if (_source == null || isDestinationCurrentSource()) {
            return;
        }

        try {
            OutputStream dest = openDestination();
            try {
                StreamUtils.copyAndCloseInput(_source.openStream(), dest);
            } finally {
                dest.close();
            }
        } catch (IOException e) {
            // Remove a partial copy, otherwise the truncated file would become the current source.
            _destination.delete();
            throw e;
        }
    }

    // /////////////////////////////////////////////////////////////////////////////////
    // static lookup functionality
    // /////////////////////////////////////////////////////////////////////////////////

    private static URL lookupSource(String name) {
        // first look in config file location
        String configLocation = SystemProperties.getConfigFileLocation();
        File configLocationFile = new File(configLocation, name);
        if (configLocationFile.exists()) {
            try {
                return configLocationFile.toURL();
            } catch (MalformedURLException e) {
                // log and fall back to the classloader lookup
                Debug.log.out("PreferenceFile(String) error resolving file " + configLocationFile, e);
            }
        }

        // still not resolved, now check the classloader
        return PreferenceFile.class.getClassLoader().getResource(getResourceName(name));
    }

    /** convert the file's path into one suitable for resource lookup */
    private static String prepForUrl(String path) {
        // Classloader resource names always use '/', whatever the platform separator is.
        return path.replace(File.separatorChar, '/');
    }

    /** get the name of the file to lookup as a resource */
    private static String getResourceName(String filename) {
        // resources are always looked up under config
        StringBuilder resourceName = new StringBuilder(prepForUrl("config/"));
        if (resourceName.charAt(resourceName.length() - 1) != '/') {
            resourceName.append('/');
        }
        // With '\\' as separator, "a\\b.properties" becomes "config/a/b.properties".
        resourceName.append(prepForUrl(filename));
        return resourceName.toString();
    }

    // /////////////////////////////////////////////////////////////////////////////////
    // variables
    // /////////////////////////////////////////////////////////////////////////////////

    private final File _destination;
    private final URL _source;

    public static final String DEFAULT_PROPERTIES_SUFFIX = ".properties";
}
