package com.dalvinia.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Named settings kept as text, read from and written to a properties file.  Typed getters without
 * a default throw NoSuchElementException for a missing property; those with a default return it
 * for a missing or unreadable value.  Setting a null value removes the property.  Listeners are
 * told about every change.
 * <p>
 * A map can remember its source file: load(File) and the File constructor set it, and save()
 * writes back to it.
 */
public class PropertyMap
	implements Serializable, Cloneable
{
	public PropertyMap()
	{
	}
	
	/**
	 * Loads the file and remembers it as the source file.
	 */
	public PropertyMap(File source)
		throws IOException
	{
		load(source);
	}
	
	public PropertyMap(InputStream in)
		throws IOException
	{
		load(in);
	}
	
	/**
	 * A copy of the other map's properties (not of its source file or listeners).
	 */
	public PropertyMap(PropertyMap other)
	{
		// Only the entries are copied, and no event fires. The new map starts with no listeners
		// and no source file.
		_properties.putAll(other._properties);
	}
	
	// ---------------------------------------------------------------- strings
	
	/**
	 * The value, or null if the property is not set.
	 */
	public String getString(String name)
	{
		return _properties.getProperty(name);
	}
	
	public String getString(String name, String default_value)
	{
		return _properties.getProperty(name, default_value);
	}
	
	/**
	 * Sets the property; a null value removes it.
	 */
	public void setString(String name, String value)
	{
		Object old_value;
		
		if (value == null)
			old_value = _properties.remove(name);
		else
			old_value = _properties.setProperty(name, value);
		
		// Listeners hear only real changes. Setting the value a property already has, or removing
		// one that is not set, fires nothing.
		if (value == null ? old_value != null : !value.equals(old_value))
			firePropertyChanged(name);
	}
	
	public void clearProperty(String name)
	{
		setString(name, null);
	}
	
	// ---------------------------------------------------------------- numbers and booleans
	
	public int getInt(String name)
		throws NoSuchElementException
	{
		return Integer.parseInt(getRequired(name));
	}
	
	public int getInt(String name, int default_value)
	{
		try
		{
			// The catch below covers a missing property (NoSuchElementException) and an unparsable
			// value (NumberFormatException), so both give the default.
			return getInt(name);
		}
		catch (RuntimeException e)
		{
			return default_value;
		}
	}
	
	public void setInt(String name, int value)
	{
		setString(name, Integer.toString(value));
	}
	
	public long getLong(String name)
		throws NoSuchElementException
	{
		return Long.parseLong(getRequired(name));
	}
	
	public void setLong(String name, long value)
	{
		setString(name, Long.toString(value));
	}
	
	public float getFloat(String name)
		throws NoSuchElementException
	{
		return Float.parseFloat(getRequired(name));
	}
	
	public float getFloat(String name, float default_value)
	{
		try
		{
			return getFloat(name);
		}
		catch (RuntimeException e)
		{
			return default_value;
		}
	}
	
	public void setFloat(String name, float value)
	{
		setString(name, Float.toString(value));
	}
	
	/**
	 * True when the value is "true" (ignoring case), false for any other value.
	 */
	public boolean getBoolean(String name)
		throws NoSuchElementException
	{
		return Boolean.parseBoolean(getRequired(name));
	}
	
	public boolean getBoolean(String name, boolean default_value)
	{
		String value = getString(name);
		// This value is not trimmed, unlike getBoolean(name), so " true" reads as false here.
		return value == null ? default_value : Boolean.parseBoolean(value);
	}
	
	public void setBoolean(String name, boolean value)
	{
		setString(name, Boolean.toString(value));
	}
	
	private String getRequired(String name)
		throws NoSuchElementException
	{
		String value = getString(name);
		if (value == null)
			throw new NoSuchElementException(name);
		// The value is trimmed for the parsers, so " 12 " reads as 12. getString still returns the
		// untrimmed text.
		return value.trim();
	}
	
	// ---------------------------------------------------------------- arrays
	
	/**
	 * The array stored with setStringArray, or null if the property is not set.
	 */
	public String[] getStringArray(String name)
	{
		String value = getString(name);
		// An empty value gives an empty array, which differs from null (property not set).
		return value == null ? null : StringUtils.decodeArray(value);
	}
	
	public void setStringArray(String name, String[] values)
	{
		// A null array removes the property. An empty array, or one holding a single empty or null
		// string, is stored as "" and reads back as an empty array.
		setString(name, values == null ? null : StringUtils.encodeArray(values));
	}
	
	/**
	 * The array stored with setBooleanArray, or null if the property is not set.
	 */
	public boolean[] getBooleanArray(String name)
	{
		String[] values = getStringArray(name);
		if (values == null)
			return null;
		
		boolean[] result = new boolean[values.length];
		for (int i = 0; i < values.length; i++)
			result[i] = Boolean.parseBoolean(values[i].trim());
		return result;
	}
	
	public void setBooleanArray(String name, boolean[] values)
	{
		String[] strings = null;
		
		if (values != null)
		{
			strings = new String[values.length];
			for (int i = 0; i < values.length; i++)
				strings[i] = Boolean.toString(values[i]);
		}
		setStringArray(name, strings);
	}
	
	// ---------------------------------------------------------------- keys
	
	/**
	 * The names of all properties, sorted.
	 */
	public Set<String> getKeys()
	{
		// stringPropertyNames skips entries whose key or value is not a String. The result is a
		// sorted copy, so later changes to the map do not show in it.
		return new TreeSet<String>(_properties.stringPropertyNames());
	}
	
	public Enumeration<String> enumerateKeys()
	{
		return Collections.enumeration(getKeys());
	}
	
	/**
	 * The names of the properties that start with the given prefix, sorted.
	 */
	public Enumeration<String> enumerateMatchingKeys(String prefix)
	{
		List<String> result = new ArrayList<String>();
		for (String key : getKeys())
		{
			if (key.startsWith(prefix))
				result.add(key);
		}
		return Collections.enumeration(result);
	}
	
	/**
	 * Removes all properties.
	 */
	public void clear()
	{
		// propertiesChanged fires even when the map was already empty.
		_properties.clear();
		firePropertiesChanged();
	}
	
	/**
	 * Copies all properties of the other map into this one, replacing those of the same name.
	 */
	public void importProperties(PropertyMap other)
	{
		// Listeners get one propertiesChanged for the whole import, not one propertyChanged per
		// name.
		_properties.putAll(other._properties);
		firePropertiesChanged();
	}
	
	// ---------------------------------------------------------------- files and streams
	
	public File getSourceFile()
		throws IOException
	{
		return _source_file;
	}
	
	public void setSourceFile(File source_file)
	{
		_source_file = source_file;
	}
	
	/**
	 * Adds the properties read from the file to this map and makes it the source file.
	 */
	public void load(File source)
		throws IOException
	{
		InputStream in = new FileInputStream(source);
		try
		{
			load(in);
		}
		finally
		{
			in.close();
		}
		// The source file changes only when the load returns without an exception.
		_source_file = source;
	}
	
	/**
	 * Adds the properties read from the stream (properties file format) to this map.
	 */
	public void load(InputStream in)
		throws IOException
	{
		// Properties.load(InputStream) reads the bytes as ISO 8859-1.
		_properties.load(in);
		firePropertiesChanged();
	}
	
	/**
	 * Writes the properties to the source file.
	 * @throws IOException if there is no source file or it cannot be written
	 */
	public void save()
		throws IOException
	{
		File file = getSourceFile();
		if (file == null)
			throw new IOException("No file to save " + getClass().getSimpleName() + " to");
		save(file, null);
	}
	
	/**
	 * Writes the properties to the file (the source file is not changed), creating its folder if
	 * needed.
	 */
	public void save(File file, String comment)
		throws IOException
	{
		// With getAbsoluteFile, a bare name such as "a.properties" still has a parent folder. The
		// result of mkdirs is ignored; if it fails, the FileOutputStream below throws.
		File folder = file.getAbsoluteFile().getParentFile();
		if (folder != null && !folder.exists())
			folder.mkdirs();
		
		OutputStream out = new FileOutputStream(file);
		try
		{
			save(out, comment);
		}
		finally
		{
			out.close();
		}
	}
	
	public void save(OutputStream out, String comment)
		throws IOException
	{
		_properties.store(out, comment);
		// The stream is flushed but not closed; the caller still owns it.
		out.flush();
	}
	
	/**
	 * The properties in properties file format, as read by the InputStream constructor.
	 */
	public String saveToString()
	{
		StringWriter out = new StringWriter();
		try
		{
			// Unlike save(OutputStream), store(Writer) leaves characters outside ISO 8859-1
			// unescaped.
			_properties.store(out, null);
		}
		catch (IOException e)
		{
			// a StringWriter does not fail
			throw new IllegalStateException(e);
		}
		return out.toString();
	}
	
	/**
	 * Deletes the source file.
	 * @return true if the file is gone (or there was none), false if it could not be deleted
	 */
	public boolean deleteFile()
		throws IOException
	{
		File file = getSourceFile();
		if (file == null || !file.exists())
			return true;
		// The source file stays set after it is deleted, so save() writes it again.
		return file.delete();
	}
	
	// ---------------------------------------------------------------- listeners
	
	public void addPropertyMapListener(PropertyMapListener listener)
	{
		getListeners().add(listener);
	}
	
	public void removePropertyMapListener(PropertyMapListener listener)
	{
		getListeners().remove(listener);
	}
	
	/**
	 * Synchronized so that two threads cannot each create a list and lose listeners.
	 */
	private synchronized List<PropertyMapListener> getListeners()
	{
		// Not serialized, so it is made again after deserialization.
		if (_listeners == null)
			_listeners = new CopyOnWriteArrayList<PropertyMapListener>();
		return _listeners;
	}
	
	protected void firePropertyChanged(String name)
	{
		// The list is copy-on-write, so a listener may remove itself while being told.
		for (PropertyMapListener listener : getListeners())
			listener.propertyChanged(name);
	}
	
	protected void firePropertiesChanged()
	{
		for (PropertyMapListener listener : getListeners())
			listener.propertiesChanged();
	}
	
	// ---------------------------------------------------------------- object
	
	/**
	 * A copy of the same class with its own copy of the properties and the same source file, and
	 * no listeners.
	 */
	@Override
	public PropertyMap clone()
	{
		PropertyMap result;
		try
		{
			result = (PropertyMap) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
		// super.clone copies field references. The properties are cloned so the two maps do not
		// share entries. With the listener list nulled, the copy gets a fresh, empty list on first
		// use.
		result._properties = (Properties) _properties.clone();
		result._listeners = null;
		return result;
	}
	
	private Properties _properties = new Properties();
	private File _source_file;
	private transient List<PropertyMapListener> _listeners;
	
	private static final long serialVersionUID = 1L;
}
