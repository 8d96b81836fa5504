package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.dalvinia.util.PropertyMap;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * User settings for applying to the server performance checklist.  
 */
public class ServerPerformanceChecklistSettings {
    
    /**
     * Loads the user's preferences file if one exists, otherwise the default configuration file. A
     * read failure is only logged, which leaves an empty map and so disables every check.
     */
    public ServerPerformanceChecklistSettings() {
        File file = new File(SystemProperties.getPreferencesFile(FILENAME));
        if ( file.exists() == false ) {
            //fall back to default configuration file
            file = new File(SystemProperties.getConfigFile(FILENAME));
        }
        _props = new PropertyMap();
        try {
            _props.load(file);
        } catch (IOException ioe) {
            Debug.log.out("ServerPerformanceChecklistSettings.ServerPerformanceChecklistSettings() - error reading file "+file.getPath(), ioe);
        }
    }
    
    /**
     * Copies every stored check ID and value, so later changes to the copy do not reach the
     * source's map.
     */
    public ServerPerformanceChecklistSettings(ServerPerformanceChecklistSettings source) {
        _props = new PropertyMap();
        
        //copy values
        Enumeration ids = source.enumerateCheckIds();
        while (ids.hasMoreElements()) {
            String id = (String) ids.nextElement();
            // getCheckValue reads each value as a long, so a stored value that is not numeric
            // fails here.
            setCheckValue(id, source.getCheckValue(id));
        }
    }
    
    /**
     * Creates the instance lazily. There is no synchronization, so concurrent first calls can each
     * create their own instance.
     */
    public static ServerPerformanceChecklistSettings getInstance() {
        if ( INSTANCE == null ) {
            INSTANCE = new ServerPerformanceChecklistSettings();
        }
        return INSTANCE;
    }
    
    
    /**
     * Gets the setting for enabling the specified check (true if performed, false to not perform)
     * @param id check ID
     * @return true to enable check, false to disable
     */
    public boolean isCheckEnabled(String id) {
        // Only the key's presence counts. Any stored value, including one that is not numeric,
        // enables the check.
        if ( _props.getString(id) == null )
            return false;
        //presence implies performed
        return true;
    }
    
    /**
     * Gets the value for the specified check.
     * @param id check ID
     * @return numeric value for the check
     * @throws NoSuchElementException if the property is not defined
     */
    public long getCheckValue(String id) throws NoSuchElementException {
        return _props.getLong(id);
    }
    
    /**
     * Sets the value for the specified check.
     * @param id check ID
     * @param lvalue numeric value for the check
     */
    public void setCheckValue(String id, long lvalue) {
        _props.setLong(id, lvalue);
    }
    
    /**
     * Removes the check value for the specified check
     * @param id check ID
     */
    public void removeCheckValue(String id) {
        _props.clearProperty(id);
    }
    
    /**
     * Saves changed settings.
     */
    public void saveChanges() {
        // Always writes to the preferences file, never to the default configuration file, so the
        // defaults stay unchanged.
        File file = new File(SystemProperties.getPreferencesFile(FILENAME));
        //write the properties
        try {
            _props.save(file, "updated");
        } catch (IOException ioe) {
            Debug.log.out("ServerPerformanceChecklistSettings.saveChanges() - error saving file "+file.getPath(), ioe);
        }
    }
    
    /**
     * Restores the default settings.
     */
    public static void restore() {
        // Clearing the map also empties any checklist settings object a caller still holds a
        // reference to.
        if ( INSTANCE != null ) {
            INSTANCE._props.clear();
        }
        // The next getInstance call reloads the settings. Because the preferences file is deleted
        // below, that reload falls back to the default configuration file.
        INSTANCE = null;
        
        File file = new File(SystemProperties.getPreferencesFile(FILENAME));
        if ( file.exists() ) {
            file.delete();
        }
    }
    
    /**
     * Sets new settings to use and saves them.
     * @param newSettings new values to set
     */
    public static void setSettings(ServerPerformanceChecklistSettings newSettings) {
        // The given object becomes the shared instance itself rather than a copy, so later changes
        // by the caller show up in every new checklist.
        INSTANCE = newSettings;
        INSTANCE.saveChanges();
    }
    
    public Enumeration enumerateCheckIds() {
        return _props.enumerateKeys();
    }
    
    private PropertyMap _props = null;
    
    private static ServerPerformanceChecklistSettings INSTANCE = null;
    private final static String FILENAME = "ServerChecks.properties";
    
}
