/*
 * Persists one browser name and its BrowserProxySettings as two serialized Java objects in
 * SavedBrowser.cfg, in the preferences folder. save writes the pair and open reads it back.
 * saveEmpty writes a pair of single spaces, which open treats as holding no data. Every instance
 * uses the same file, so each save replaces what was stored before.
 */
package com.aldelix.browser;

import com.aldelix.trainer.model.SystemProperties;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Responsible for loading and saving browser configuration data to disk.
 * 
 */
public class SavedBrowserConfig
{
    /**
     * Returns true only when a String name other than " " and a BrowserProxySettings object are
     * both read. A missing file, a null or non-String first object, the " " marker, or a wrong
     * second type gives false.
     */
    public boolean open()
        throws IOException, ClassNotFoundException {
        if (!_source.exists()) {
            return false;
        }
        ObjectInputStream input = new ObjectInputStream(new BufferedInputStream(
                new FileInputStream(_source)));
        Object o_name = input.readObject();
        if (o_name == null)
            return false;
        else if (o_name instanceof String)
            _browserName = (String)o_name;
        else
            return false;
        if (_browserName.equals(" ")) {
            return false;
        }
        Object o = input.readObject();
        if (o instanceof BrowserProxySettings)
            _settings = (BrowserProxySettings)o;
        else
            return false;
        input.close();
        return true;
    }
	
	public void setBrowser(String browserName, BrowserProxySettings settings)
	{
		_browserName = browserName;
		_settings = settings;
	}

	public boolean isBrowser(String browserName)
	{
		// Throws NullPointerException if setBrowser was given a null name.
		return _browserName.equals(browserName);
	}

	public String getBrowserName()
	{
		return _browserName;
	}
	
	public BrowserProxySettings getSettings()
	{
		return _settings;
	}
	
	public void save()
	throws IOException
	{
        ObjectOutputStream output = createOutputStream();
        output.writeObject(_browserName);
        output.writeObject(_settings);
        output.close();
    }
	
    private ObjectOutputStream createOutputStream() throws IOException
    {
        ObjectOutputStream output = new ObjectOutputStream(new BufferedOutputStream(
                new FileOutputStream(_source)));
        return output;
    }
    
    public void saveEmpty()
    throws IOException
    {
        ObjectOutputStream output = createOutputStream();
        // Two single-space strings form the empty marker. open reads the first one as the name and
        // stops at it, so the second is never examined.
        output.writeUnshared(" ");
        output.writeUnshared(" ");
        output.close();
    }
    
	private String _browserName = "";
	private BrowserProxySettings _settings = null;
	private String fileLocation = SystemProperties.getPreferencesFileLocation();
	/**
	 * The path is fixed when the instance is created, from the preferences location at that
	 * moment.
	 */
	private File _source = new File(fileLocation, "SavedBrowser.cfg");
}
