/*
 * Holds the individual cookie settings as a lazily created shared properties object whose storage
 * is a preference file named cookies.cfg. restore(URL) reads numbered groups of "cookieN." keys
 * into an ordered list of IndividualCookieSettings, and more can be appended with
 * addCookieSetting. Callers such as CookieApplicator read the list by count and index.
 */
package com.dalvinia.net.http;

import com.aldelix.util.Debug;
import com.dalvinia.filing.PreferenceFile;
import com.dalvinia.util.PropertiesFile;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

/** This class manages configuration of cookie behavior for individual cookies... 
  *
  */
public class CookiePreferences extends PropertiesFile {
    
    /** Returns the shared preferences instance, loading it on first use. */
    public static synchronized CookiePreferences getPrefs() {
        // The instance is kept even when loading fails, so later calls return the same object and
        // do not try to load again.
        if ( _prefs == null ) {
            _prefs = new CookiePreferences();
            try {
                _prefs.restore();
            }
            catch ( IOException e ) {
                Debug.log.out( "CookiePreferences.getInstance() - unable to read properties...using defaults.", e );
            }
            catch ( ClassNotFoundException e ) {
                Debug.log.out( "CookiePreferences.getInstance() - unable to read properties...using defaults.", e );
            }
        }
        return _prefs;
    }
    
    /** Constructor. */
    public CookiePreferences() {
        super(null, "Cookie preferences file");
        setStorageLocation( new PreferenceFile( "cookies.cfg" ));
    }
    
    /** Clears the shared preferences instance. */
    public void resetPreferences() {
        // Only clears the static reference; the next getPrefs() call builds and loads a new
        // instance.
        _prefs = null;
    }
    
    public synchronized void restore( URL p ) throws IOException, ClassNotFoundException {
        super.restore( p );
        int i = 1;
        // Numbering starts at 1 and stops at the first missing name, so with cookie1, cookie2 and
        // cookie4 defined only the first two entries are read.
        while ( true ) {
            final String name = getProperty( "cookie"+i+".name" );
            if ( name == null ) {
                break;
            }
            configureCookiePrefs( i, name );
            i++;
        }
    }
    
    private void configureCookiePrefs( final int entryNumber, final String name ) {
        IndividualCookieSettings cp = new IndividualCookieSettings();
        cp._name = name;
        String value = getProperty( "cookie"+entryNumber+".instance" );
        if ( value != null ) {
            // A value that is not a number throws NumberFormatException, which neither this method
            // nor getPrefs() catches.
            cp._instance = Integer.parseInt( value );
        }
        value = getProperty( "cookie"+entryNumber+".setFromConstant" );
        if ( value != null ) {
            cp._set_cookie_constant = value;
            cp._set_cookie_mode = IndividualCookieSettings.SET_COOKIE_MODE_CONSTANT;
        }
        value = getProperty( "cookie"+entryNumber+".setFromDataset" );
        // When both setFromConstant and setFromDataset are given, the dataset mode wins because it
        // is assigned last.
        if ( value != null ) {
            cp._set_cookie_dataset = value;
            // setFromField is optional here and stays null when absent.
            cp._set_cookie_field = getProperty( "cookie"+entryNumber+".setFromField" );
            cp._set_cookie_mode = IndividualCookieSettings.SET_COOKIE_MODE_DATASET;
        }
        _cookie_entries.add( cp );
    } 
    
    public int getNumberCookieSettings() {
        return _cookie_entries.size();
    }
    
    public void addCookieSetting( IndividualCookieSettings c ) {
        _cookie_entries.add( c );
    }
    
    public IndividualCookieSettings getCookieSettings( int i ) {
        return (IndividualCookieSettings)_cookie_entries.get( i );
    }
    
    // member data
    private ArrayList _cookie_entries = new ArrayList();
    
    // singleton properties instance
    private static CookiePreferences _prefs = null;
    
    /** Default name of properties file. */
    public final static String DEFAULT_FILE_NAME = "cookies.cfg";
}
