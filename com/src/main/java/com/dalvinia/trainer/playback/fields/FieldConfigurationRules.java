/*
 * Static helpers that compare URLs and build default detector properties from the source URL of a
 * preference file.
 */
package com.dalvinia.trainer.playback.fields;

import com.dalvinia.filing.PreferenceFile;
import com.dalvinia.util.Utils;

import java.net.URL;
import java.net.URLDecoder;
import java.util.Properties;

public abstract class FieldConfigurationRules
{
	public static final String DETECTOR_NAME_KEY = "detector.name";	
	public static final String CUSTOM_DETECTOR_FILE_SUFFIX = ".properties";
	
	public static boolean sameBasis(URL a, URL b)
	{
		return Utils.equal(a.getProtocol(), b.getProtocol()) &&
			a.getHost().equalsIgnoreCase(b.getHost()) &&
			Utils.equal(a.getUserInfo(), b.getUserInfo()) &&
			Utils.equal(a.getPath(), b.getPath());
	}

	public static boolean sameFile(URL a, URL b)
	{
		return sameBasis(a, b) && Utils.equal(a.getQuery(), b.getQuery());
	}

	public static Properties createDefaultDetectorProperties(PreferenceFile file)
	{
		Properties properties = new Properties();
		if (file != null)
			properties.setProperty(DETECTOR_NAME_KEY, getDefaultDetectorName(file.getSource()));
		
		return properties;
	}
	
	/**
	 * Takes the last path segment, drops its final extension and URL-decodes it as UTF-8, so
	 * /dir/My%20Rules.properties gives My Rules.
	 */
	public static String getDefaultDetectorName(URL url)
	{
		String url_part = url.getPath();
		url_part = url_part.substring(url_part.lastIndexOf('/') + 1);
		url_part = url_part.substring(0, url_part.lastIndexOf('.'));
		try
		{
			return URLDecoder.decode(url_part, "UTF-8");
		}
		catch (Exception e)
		{
			// fall back to the undecoded file name
			return url_part;
		}
	}
}
