/*
 * Keeps a crash-surviving record of which risky features are currently active, and uses it at the
 * next start to turn those features off. Activation and deactivation update a shared static set
 * and rewrite a text file in the preferences directory to list the active features; the file is
 * deleted once the set becomes empty. When the file is still present at startup, the previous
 * session ended with features active. checkAndDisableFaults reads the leftover file, disables each
 * listed feature, saves the preferences, publishes the detected set and deletes the file.
 */
package com.dalvinia.analyzer;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.util.FileUtilities;
import com.dalvinia.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Logs activity for 'risky' features that might crash the JVM, in such a way that
 * the log survives JVM crashes.
 */
public class FeatureFaultLog
{

//---------------------------------------------------------------------

    public static synchronized void featureActivated (Feature f)
    {
        // EnumSet.add returns false for a feature that is already active, so the file is rewritten
        // only when the set actually changes.
        if (_active_features.add (f))
            updateLog();
    }

 //---------------------------------------------------------------------

    public static synchronized void featureDeactivated (Feature f)
    {
        // Removing a feature that was never activated leaves the file untouched.
        if (_active_features.remove (f))
            updateLog();
    }

//---------------------------------------------------------------------

    private static File getLogFile()
    {
        // The log lives in the preferences location, next to the settings that Feature.disable
        // changes.
        return new File
            (SystemProperties.getPreferencesFileLocation(), FILENAME);
    }

//---------------------------------------------------------------------

    private static void updateLog()
    {
        File f = getLogFile();

        try {
            // An empty set deletes the file instead of writing an empty one, so a clean exit
            // leaves nothing for the next startup check to find.
            if (_active_features.isEmpty())
                removeFile (f);
            else
                FileUtilities.saveTextFile
                    (f, StringUtils.writeWithSeparator (_active_features, "\n"));
        }
        catch (IOException io) {
            // A write failure is only logged; the in-memory set still holds the change, and the
            // file may be stale until the next successful update.
            Debug.log.out ("Unable to update feature activity log:", io);
        }
    }

//---------------------------------------------------------------------

    private static void removeFile (File f)
        throws IOException
    {
        // A missing file counts as success; only a failed delete of an existing file is an error.
        if (f.exists() && !f.delete())
            throw new IOException ("Unable to remove file: " + f);
    }

//---------------------------------------------------------------------

    public static synchronized void checkAndDisableFaults()
    {
        File f = getLogFile();

        if (f.exists())
        {
            try {
                String content = FileUtilities.loadTextFile (f);
                StringTokenizer st = new StringTokenizer (content);
                // The default StringTokenizer delimiters include newline, so the newline-separated
                // names written by updateLog split into one token per feature.
                Set faults = EnumSet.noneOf (Feature.class);

                while (st.hasMoreTokens())
                {
                    String s = st.nextToken();
                    Feature feature = null;

                    try {
                        // valueOf needs the constant's exact name; any other token throws and is
                        // skipped.
                        feature = Enum.valueOf (Feature.class, s);
                    }
                    catch (IllegalArgumentException e) {
                        Debug.log.out ("FeatureFaultLog- found unsupported feature: " + s);
                        // An unknown name is skipped, and the remaining names are still processed.
                        continue;
                    }

                    faults.add (feature);
                    feature.disable();
                }

                // The published set is read-only and replaces the previous one, which
                // getDetectedFaults reads without locking through the volatile field.
                _detected_faults = Collections.unmodifiableSet (faults);
                // The preferences are saved before the file is removed, so an IOException up to
                // this point leaves the file in place for the next check.
                SystemProperties.getInstance().save();

                // file log only detects crashes if removed after JVM session
                removeFile (f);
            }
            catch (IOException io) {
                // On a read failure, _detected_faults keeps its earlier value, which starts as the
                // empty set.
                Debug.log.out ("FeatureFaultLog - unable to read feature activity log:", io);
            }
        }
        else
            _detected_faults = Collections.emptySet();
    }

//---------------------------------------------------------------------

    public static Set <Feature> getDetectedFaults()
    {
        return _detected_faults;
    }

//---------------------------------------------------------------------

    private static volatile Set <Feature> _detected_faults
        = Collections.emptySet();

    /**
     * Guarded by the class lock that the synchronized public methods hold.
     */
    private static final Set <Feature> _active_features;
    static { _active_features = EnumSet.noneOf (Feature.class); }

    private static final String FILENAME = "activefeatures.txt";

//---------------------------------------------------------------------

    public enum Feature
    {
        EMBEDDED_CONTENT_COMPARE
        {
            void disable() {
                // Each constant turns itself off by clearing the preference flags it depends on,
                // and checkAndDisableFaults then persists them.
                SystemProperties.getInstance().setAllowEmbeddedBrowserCompare (false);
            }
        },

        ADVANCED_IE_APIS
        {
            void disable() {
                SystemProperties prefs = SystemProperties.getInstance();
                prefs.setUseProxyStubsForLaunchedBrowsers (false);
                prefs.setUseProxyStubsForEmbeddedBrowsers (false);
            }
        };

        abstract void disable();

        public String getDescription()
        {
            // For example, EMBEDDED_CONTENT_COMPARE looks up the key
            // "Feature.embedded_content_compare.description".
            return TextFactory.getText ("Feature." + name().toLowerCase() +
                ".description");
        }
    }

//---------------------------------------------------------------------

} // FeatureFaultLog
