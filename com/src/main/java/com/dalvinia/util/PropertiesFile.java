/*
 * A java.util.Properties that can load and store itself as a file, and that implements the typed
 * getters and setters of PropertiesStore. The no-argument save and restore use the PreferenceFile
 * given to setStorageLocation: its destination for saving and its source for restoring. Without
 * one they fall back to getFile. Every restore clears the current entries first, so a missing file
 * leaves the object empty.
 */
package com.dalvinia.util;

import com.dalvinia.filing.PreferenceFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * This class represents a Java properties file.
 */
public class PropertiesFile extends Properties implements PropertiesStore
{
	/**
	 * Constructs an empty PropertiesFile with no file name or description.
	 */
	public PropertiesFile()
	{
		super();
	}
	
	/**
	 * Constructs an empty PropertiesFile with the specified description; the file name is not used.
	 */
	public PropertiesFile(String file_name, String description)
	{
		// file_name is not stored.
		super();
		_description = description;
	}
	
	/**
	 * Sets the PreferenceFile used to load and save this PropertiesFile.
	 */
	public void setStorageLocation(PreferenceFile preference_file)
	{
		_storage_file = preference_file;
	}
	
	public File getFile()
	{
		// Returns null; this class keeps no file of its own.
		return null;
	}
	public String getDescription()
	{
		return _description;
	}
	
	/**
	 * Saves this PropertiesFile to it's natural {@link java.io.File}.
	 *
	 * @see #getFile()
	 */
	public final synchronized void save() throws IOException
	{
		File f;
		if (null != _storage_file)
		{
			f = _storage_file.getDestination();
		}
		else
		{
			f = getFile();
		}
		save(f);
	}
	
	/**
	 * Saves this PropertiesFile to the specified {@link java.io.File}.
	 */
	public synchronized void save(File properties_file) throws IOException
	{
		// Overwrites the target file and writes the description as its header comment.
		FileOutputStream fos = new FileOutputStream(properties_file);
		this.store(fos, this.getDescription());
		fos.close();
	}
	
	/**
	 * Restores this PropertiesFile to it's natural {@link java.io.File}.
	 *
	 * @see #getFile()
	 */
	public final synchronized void restore() throws IOException, ClassNotFoundException
	{
		if (null != _storage_file)
		{
			restore(_storage_file.getSource());
		}
		else
		{
			restore(getFile());
		}
	}
	
	public final synchronized void restore(File properties_file) throws IOException, ClassNotFoundException
	{
		URL properties_url = null;
		// A file that does not exist becomes a null URL, which restore(URL) treats as empty
		// properties rather than as an error.
		if (properties_file.exists())
		{
			properties_url = properties_file.toURL();
		}
		
		restore(properties_url);
	}
	
	public synchronized void restore(URL properties_url) throws IOException, ClassNotFoundException
	{
		// Clearing comes before the null check, so a restore from a missing source still removes
		// the old values.
		this.clear();
		if (properties_url == null)
		{
			return;
		}
		
		InputStream is = properties_url.openStream();
		this.load(is);
		is.close();
	}

	public void put(String key, String value)
	{
		// Null values are stored as empty strings because Hashtable rejects null values.
		if (value==null)
		{
			value = "";
		}
		super.put(key, value);
	}

    // **************************************************************************************
    // **                                                                                  **
    // **    PropertiesStore                                                               **
    // **                                                                                  **
    // **                                                                                  **
    // **************************************************************************************

    public int getIntProperty(String property_key, int default_value)
    {
        // A missing or unparseable value is replaced in the store by the default, so the next save
        // writes it; "abc" with default 5 stores "5" and returns 5.
        String value = getProperty(property_key);
        if (value != null)
        {
            try
            {
                return Integer.parseInt(value);
            }
            catch (Exception ignore)
            {
            }
        }
        setProperty(property_key, Integer.toString(default_value));
        return default_value;
    }

    public void setIntProperty(String preference_key, int value)
    {
        setProperty(preference_key, Integer.toString(value));
    }

    public boolean getBooleanProperty(String property_key, boolean default_value)
    {
        String value = getProperty(property_key);
        // Only a missing key gets the default written back; any present value other than "true",
        // ignoring case, reads as false.
        if (value == null)
        {
            put(property_key, Boolean.toString(default_value));
            return default_value;
        }
        return Boolean.valueOf(value);
    }

    public void setBooleanProperty(String property_key, boolean value)
    {
        setProperty(property_key, Boolean.toString(value));
    }

    public String getStringProperty(String property_key, String default_value)
    {
		String cached_value = getProperty(property_key);
		// Unlike the int and boolean getters, this one does not write the default back for a
		// missing key.
		if (cached_value == null)
		{
			return default_value;
		}
		else
		{
 			return cached_value;
		}
    }

    public void setStringProperty(String property_key, String value)
    {
        setProperty(property_key, value);
    }

	public void removeProperty(String property_key)
	{
		this.remove(property_key);
	}

	private String _description;
	private PreferenceFile _storage_file;
	static final long serialVersionUID = -8196358131424339135L;
}
