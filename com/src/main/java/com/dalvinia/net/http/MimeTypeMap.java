package com.dalvinia.net.http;

import com.aldelix.util.Debug;
import com.dalvinia.filing.PreferenceFile;
import com.dalvinia.net.mime.MimeDatabase;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

public class MimeTypeMap
		extends MimeDatabase
{
	public static String getMimeType(String fileName)
	{
		// Uses the last period, so "a.tar.gz" gives ".gz", with the period kept in the extension.
		int period_index = fileName.lastIndexOf('.');
		if (period_index < 0) return null;

		String extension = fileName.substring(period_index);
		return INSTANCE.getMimeTypeForExtension(extension);
	}


	@Override
	public String getMimeTypeForExtension(String extension)
	{
		initFileExtensions();
		// Lookups are case-insensitive on the caller's side; the keys are used exactly as stored.
		return _file_extensions.getProperty(withPrefix(extension.toLowerCase()));
	}


	/**
	 * Extracts the mime type from the value of a Content-Type header.
	 */
	public static String getMimeTypeFromContentTypeHeader(String contentTypeValue)
	{
		if (contentTypeValue == null) return null;


		// If there is a semicolin, the mime type comes first and the rest should be stripped.
		int semicolin_index = contentTypeValue.indexOf(';');
		if (semicolin_index == -1)
		{
			return contentTypeValue;
		}

		// Any spaces before the semicolon are kept, and parameters after it are dropped.
		return contentTypeValue.substring(0, semicolin_index);
	}


	/**
	 * Iterates through all the extensions looking for the first one that returns this mime type.
	 *
	 * @return File extension to use with this mime type or null if no such extension is found.
	 */
	public static String getFileExtensionForMimeType(String mimeType)
	{
		initFileExtensions();
		Enumeration<?> e = _file_extensions.keys();
		while (e.hasMoreElements())
		{
			String extension = (String) e.nextElement();
			String current_mime = _file_extensions.getProperty(extension);
			// Properties enumeration order is unspecified, so when several extensions share a
			// type, which one is returned can vary.
			if (current_mime.equals(mimeType)) return extension;
		}

		return null;
	}


	@Override
	public boolean collectExtensions(Collection<? super String> collection, String mimeType)
	{
		initFileExtensions();
		boolean changed = false;
		for (Map.Entry entry : _file_extensions.entrySet())
		{
			try
			{
				// A ClassCastException here means a non-String entry; it is logged and skipped, so
				// the rest are still checked.
				if (mimeType.equalsIgnoreCase((String) entry.getValue()))
				{
					changed |= collection.add(normalizeFileExtension((String) entry.getKey()));
				}
			}
			catch (ClassCastException e)
			{
				Debug.log.out("MimeTypeMap.getFileExtensionsForMimeType() unexpected entry type in file extension map",
							  e);
			}
		}

		return changed;
	}


	/**
	 * Gets the category of a mime type, the part before the slash.
	 *
	 * @param mimeType The mime type.
	 */
	public static String getMimeCategory(String mimeType)
	{
		if (mimeType == null)
		{
			return null;
		}

		// This mime type is treated as text.
		if (mimeType.equals("application/x-javascript"))
		{
			return CAT_TEXT;  // Is actually "text", not "text/xxx".
		}

		int slash_index = mimeType.indexOf('/');
		if (slash_index == -1)
		{
			return mimeType;
		}

		String category = mimeType.substring(0, slash_index);
		return category;
	}


	/**
	 * Synchronized so that concurrent first calls load the file only once.
	 */
	private static synchronized void initFileExtensions()
	{

		if (_file_extensions != null) return;
		Properties extension_map = new Properties();

		// Loaded once from the preference file location.
		PreferenceFile pf = new PreferenceFile(FILENAME);
		URL source = pf.getSource();

		// With no source, or if reading fails, the map stays empty and is never reloaded.
		if (source != null)
		{
			try
			{
				InputStream is = source.openStream();

				extension_map.load(is);
				is.close();
			}
			catch (IOException ioe)
			{
				Debug.log.out("MimeTypeMap.readFileExtensions() - Unable to read " + source + ": \n  " +
							  ioe.toString());
			}
		}
		// Assigned last, so the early return above never sees a partly loaded map.
		_file_extensions = extension_map;
	}


	private static Properties _file_extensions;

	private static final String FILENAME = "mimetypes.properties";

	private static final String CAT_TEXT = "text";

	public static final MimeTypeMap INSTANCE = new MimeTypeMap();
}
