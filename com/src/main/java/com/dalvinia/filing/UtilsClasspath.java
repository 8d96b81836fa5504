package com.dalvinia.filing;

import com.aldelix.util.Debug;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;

/**
 * Each constant resolves to a mutable location that can be changed at runtime, so it is
 * effectively global state.
 */
@SuppressWarnings("nls")
public enum UtilsClasspath implements SimpleFilePath {
    /**
     * The location of the utils Jar file.
     */
    JAR_FILE(lookupDefaultJarLocation()),

    /**
     * The root of the UTILS Plugin. Defaults to the current directory and can be changed with
     * {@link #setLocalLocation(File)}.
     */
    PLUGIN_ROOT(".");

    UtilsClasspath(String location) {
        // Runs during enum class initialization, before the static path constants below exist.
        setLocalLocation(location);
    }

    /**
     * Sets the local file system location of the utils plugin
     * @param localLocation local file system location of the utils plugin
     */
    public void setLocalLocation(String localLocation) {
        setLocalLocation(new File(localLocation));
    }

    /**
     * Sets the local file system location of the utils plugin
     * @param localLocation
     */
    public void setLocalLocation( File localLocation ) {
        // Null is rejected so getFile never returns null after construction.
        if( localLocation==null ) throw new NullPointerException();
        _location = localLocation;
    }

    /**
     * {@inheritDoc}
     */
    public File getFile() {
        return _location;
    }

    /**
     * Volatile so a location changed on one thread is seen by threads already using the constant.
     */
    private volatile File _location = null;

    private static String lookupDefaultJarLocation() {
        Class<?> clazz = UtilsClasspath.class;
        String path = "com.dalvinia.util/com.dalvinia.util.jar"; //$NON-NLS-1$

        String classLocation = clazz.getName().replace('.', '/') + ".class"; //$NON-NLS-1$
        URL url = clazz.getClassLoader().getResource(classLocation);
        final String jar_spec = "file:"; //$NON-NLS-1$
        // Only when loaded from a jar is the URL path of the form
        // "file:/dir/x.jar!/pkg/Cls.class"; otherwise the relative default path is kept.
        if (url != null && url.getProtocol().equalsIgnoreCase("jar")) {
            try {
                String file = url.getPath();
                int i = jar_spec.length();
                if (file.regionMatches(true, 0, jar_spec, 0, i)) {
                    int j = file.indexOf('!', i);
                    if (j >= 0) {
                        // For "file:/a%20b/u.jar!/..." this gives "/a b/u.jar". A decode failure
                        // leaves the default path.
                        path = URLDecoder.decode(file.substring(i, j), "UTF-8"); //$NON-NLS-1$
                    }
                }
            } catch (UnsupportedEncodingException e) {
                Debug.log.out("Unable to decode URL " + url, e); //$NON-NLS-1$
            }
        }

        // Resource paths use '/', so they are converted to the platform separator.
        return path.replace('/', File.separatorChar);
    }

    private static final String JAR_FILE_PATH_SPEC = "file:"; //$NON-NLS-1$

    /**
     * These are built from PLUGIN_ROOT's File once, at class load. A later setLocalLocation only
     * affects them if FilePath resolves lazily.
     */
    public static final SimpleFilePath UTILS_LIB_FOLDER = new FilePath(PLUGIN_ROOT, "lib"); //$NON-NLS-1$

    public static final SimpleFilePath UTILS_WEBDRIVER_FOLDER = new FilePath(PLUGIN_ROOT, "webdriver"); //$NON-NLS-1$
    /**
     * The location of the utilities project in the file system
     */
    public static final SimpleFilePath STAND_ALONE_UTILS_FOLDER = new FilePath(PLUGIN_ROOT, "com.dalvinia.util"); //$NON-NLS-1$

    public static final SimpleFilePath VERSION_FILE = new FilePath(STAND_ALONE_UTILS_FOLDER, "version.txt"); //$NON-NLS-1$
}
