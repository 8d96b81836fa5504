/*
 * Each test runs against two temporary settings files. Before it, the current config and
 * preferences locations are saved, a shipped file and a one-entry user file are written, and
 * SystemProperties is pointed at their folders; afterwards the saved locations are put back so
 * that later tests do not read these files. Both tests call getInstance only after the locations
 * are set, so the values they see come from these files or from defaults. The first test also
 * changes, removes and saves entries; the second also parses durations and builds a
 * FixedDurationConfiguration.
 */
package com.aldelix.trainer.model;

import static org.junit.Assert.*;

import com.dalvinia.util.Duration;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The settings: the shipped file in the config folder, the user's layer in the preferences
 * folder taking precedence, defaults for what is missing or unreadable, durations as the
 * settings write them, and the test length a load profile takes from them.
 */
public class SystemPropertiesTest
{
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    /**
     * The locations in force before the test, which restoreFolders puts back.
     */
    private String _config;
    private String _preferences;
    private File _config_dir;
    private File _user_dir;

    private static void write(File dir, String text) throws Exception
    {
        // ISO 8859-1 is the encoding java.util.Properties uses when it loads from a byte stream.
        Files.write(new File(dir, SystemProperties.FILENAME).toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Before
    public void useTemporaryFolders() throws Exception
    {
        _config = SystemProperties.getConfigFileLocation();
        _preferences = SystemProperties.getPreferencesFileLocation();
        _config_dir = _tmp.newFolder("config");
        _user_dir = _tmp.newFolder("preferences");
        // Alongside readable entries, RmiRegistryPort=none and EnginePostMortemStopRetryDelay=soon
        // cannot be parsed, and the 302 list mixes spaces with a non-number.
        write(_config_dir, "EngineUserCapacity=200\nLocalEngineUserCapacity=40\nRmiRegistryPort=none\n"
            + "VuHttpTimeout=30 SECONDS\nDefaultAgentReadTimeout=1500\nEnginePostMortemStopRetryDelay=soon\n"
            + "AllowedStatusCodes.302= 200, x ,301\nPlaybackDuration=20000\nPlaybackDurationUnits=1\n");
        write(_user_dir, "EngineUserCapacity=300\n");
        SystemProperties.setConfigFileLocation(_config_dir.getPath());
        SystemProperties.setPreferencesFileLocation(_user_dir.getPath());
    }

    @After
    public void restoreFolders()
    {
        SystemProperties.setConfigFileLocation(_config);
        SystemProperties.setPreferencesFileLocation(_preferences);
    }

    @Test
    public void userLayerOverShippedOverDefaults() throws Exception
    {
        SystemProperties props = SystemProperties.getInstance();
        assertEquals("the user's value wins", 300, props.getEngineUserCapacity());
        assertEquals(40, props.getLocalEngineUserCapacity());
        assertEquals("absent: default", 5, props.getLocalEngineRealUserCapacity());
        assertEquals("unreadable: default", 1099, props.getRmiRegistryPort());
        // " 200, x ,301" becomes [200, 301]: the spaces are trimmed and x is left out.
        assertEquals(Arrays.asList(200, 301), props.getAllowedStatusCodesFor(302));
        // A code with no entry gives an empty list, not null.
        assertTrue(props.getAllowedStatusCodesFor(500).isEmpty());

        props.remove("EngineUserCapacity");
        assertEquals("without the user's value the shipped one applies", 200, props.getEngineUserCapacity());

        // saving writes the user's own values to the preferences folder only
        props.put("LocalEngineUserCapacity", "77");
        props.save();
        Properties saved = new Properties();
        try (FileInputStream in = new FileInputStream(new File(_user_dir, SystemProperties.FILENAME)))
        {
            saved.load(in);
        }
        assertEquals("77", saved.getProperty("LocalEngineUserCapacity"));
        // RmiRegistryPort exists only in the shipped file, so it is absent from the saved user
        // file.
        assertNull("shipped values are not copied", saved.getProperty("RmiRegistryPort"));
        assertTrue(new String(Files.readAllBytes(new File(_config_dir, SystemProperties.FILENAME).toPath())).contains("LocalEngineUserCapacity=40"));
        SystemProperties.setPreferencesFileLocation(_user_dir.getPath());   // read again
        // 77 now comes from the saved user file and wins over the shipped 40.
        assertEquals(77, SystemProperties.getInstance().getLocalEngineUserCapacity());
    }

    @Test
    public void durationsFromTheSettings()
    {
        SystemProperties props = SystemProperties.getInstance();
        assertEquals(30000, props.getVuHttpTimeout().toMilliSeconds());
        assertEquals("a number alone is milliseconds", 1500, props.getDefaultAgentReadTimeout().toMilliSeconds());
        assertEquals("unreadable: default", new Duration(30, Duration.Unit.SECONDS), props.getEnginePostMortemStopRetryDelay());

        // a load profile's fixed test length comes from PlaybackDuration(Units), capped at 9999 h
        FixedDurationConfiguration fixed = new FixedDurationConfiguration();
        // The shipped PlaybackDuration of 20000 with units 1 comes out as the 9999-hour cap.
        assertEquals(Duration.HOURS_9999, fixed.getEstimatedDuration(null));
        props.put("PlaybackDuration", "90");
        props.put("PlaybackDurationUnits", "0");
        // The configuration picks up the settings changed above only once this is called.
        fixed.setDefaultRunConfiguration();
        // Units 0 make 90 mean minutes: 90 × 60000 = 5400000 ms. The next check adds a quarter, 90
        // × 1.25 = 112.5 minutes, which is written as 112 minutes plus 30000 ms.
        assertEquals(90 * 60000L, fixed.getEstimatedDuration(null).toMilliSeconds());
        // unattended tests get a quarter more time when the testcases are short
        assertEquals(new Duration(112, Duration.Unit.MINUTES).toMilliSeconds() + 30000,
            fixed.getMaximumDurationForUnattendedTests(new LoadProfile("empty")).toMilliSeconds());

        // durations typed by a user (e.g. an agent command) and re-expressed in the largest unit
        assertEquals(new Duration(500, Duration.Unit.MILLISECONDS), Duration.parseUserSuppliedDuration(" 500ms"));
        // A bare number typed by a user means seconds, whereas a bare number in the settings means
        // milliseconds.
        assertEquals(new Duration(10, Duration.Unit.SECONDS), Duration.parseUserSuppliedDuration("10"));
        assertEquals(new Duration(5, Duration.Unit.MINUTES), Duration.parseUserSuppliedDuration("5 M"));
        // An empty string, a unit without a number and an unknown unit each throw
        // NumberFormatException.
        for (String bad : new String[] { "", "ms", "5 days" })
        {
            try
            {
                Duration.parseUserSuppliedDuration(bad);
                fail(bad);
            }
            catch (NumberFormatException expected)
            {
            }
        }
        // 5400000 ms becomes 90 minutes rather than 1.5 hours, while 120 minutes becomes 2 hours:
        // the largest unit that keeps a whole value is used.
        Duration ninety = Duration.millisecondsToDuration(5400000);
        assertEquals(Duration.Unit.MINUTES, ninety.units);
        assertEquals(90, ninety.value);
        assertEquals(Duration.Unit.HOURS, Duration.scaleToDuration(120, Duration.Unit.MINUTES).units);
        // Equality compares the length of time, not the unit it is written in.
        assertEquals(new Duration(1, Duration.Unit.MINUTES), new Duration(60, Duration.Unit.SECONDS));
    }
}
