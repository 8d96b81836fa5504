/*
 * Derives a detector name from the URL a rule file was loaded from, and seeds a new rule
 * Properties with that name.
 */
package com.dalvinia.trainer.playback.fields;

import com.dalvinia.filing.PreferenceFile;

import java.net.URL;
import java.net.URLDecoder;
import java.util.Properties;

public abstract class CustomConfigurationRules
{
	public static final String RULE_NAME_KEY = "detector.name";
	public static final String CUSTOM_DETECTOR_FILE_SUFFIX = ".properties";
	
	public static String getDefaultDetectorName(URL source)
	{
		String path = source.getPath();
		String fileName = path.substring(path.lastIndexOf('/') + 1);
		// Takes the last path segment up to its final dot and URL-decodes it as UTF-8. For
		// example, /rules/My%20Rule.properties gives My Rule. The segment must contain a dot,
		// because substring runs before the try.
		String baseName = fileName.substring(0, fileName.lastIndexOf('.'));
		try
		{
			return URLDecoder.decode(baseName, "UTF-8");
		}
		catch (Exception x)
		{
			// If decoding fails, the undecoded base name is returned.
			return baseName;
		}
	}
	
	public static Properties createDefaultRuleProperties(PreferenceFile source)
	{
		final Properties props = new Properties();
		// A null source gives empty properties with no name set.
		if (source != null)
		{
			props.setProperty(RULE_NAME_KEY, getDefaultDetectorName(source.getSource()));
		}
		return props;
	}
	
}
