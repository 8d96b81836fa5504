package com.aldelix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The switches that turn on extra diagnostic output, each named after the class and the kind of
 * output (for example "VirtualUser.progress"). All are off unless switched on, either in the file
 * debug.properties in the folder .peltanor in the user's home directory (a line
 * "VirtualUser.progress=true"), or by the Java system property "debug." followed by the name
 * (-Ddebug.VirtualUser.progress=true), which takes precedence over the file.
 */
public class DebugProperties
{
	private DebugProperties()
	{
	}

	/**
	 * @return true if the named switch is on.
	 */
	public static boolean getDebugState(String name)
	{
		// The system property is read on every call, so it overrides the file and can still change
		// while running.
		String value = System.getProperty(SYSTEM_PROPERTY_PREFIX + name);
		if (value == null)
			value = getFileProperties().getProperty(name);
		// Surrounding spaces are ignored, and any value other than "true" in any case means off.
		return value != null && Boolean.parseBoolean(value.trim());
	}

	private static synchronized Properties getFileProperties()
	{
		// The file is read once per run, and later edits are not seen. A missing or unreadable
		// file leaves an empty set, so every switch is off.
		if (_file_properties == null)
		{
			Properties properties = new Properties();
			File file = new File(new File(System.getProperty("user.home"), PROGRAM_FOLDER_NAME), FILE_NAME);
			if (file.isFile())
			{
				try
				{
					InputStream in = new FileInputStream(file);
					try
					{
						properties.load(in);
					}
					finally
					{
						in.close();
					}
				}
				catch (IOException e)
				{
					// Debug.log may itself be initializing, so the problem goes to the console.
					System.err.println("DebugProperties - unable to read " + file + ": " + e);
				}
			}
			_file_properties = properties;
		}
		return _file_properties;
	}

	private static final String SYSTEM_PROPERTY_PREFIX = "debug.";
	private static final String PROGRAM_FOLDER_NAME = ".peltanor";
	private static final String FILE_NAME = "debug.properties";
	private static Properties _file_properties = null;
}
