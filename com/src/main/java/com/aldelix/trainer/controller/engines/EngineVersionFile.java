/*
 * Converts engine versions to and from text carrying a Version= prefix.
 */
package com.aldelix.trainer.controller.engines;

import com.dalvinia.util.Version;

	/**
	 * Converts between engine versions and their "Version=" string form.
	 */

	public class EngineVersionFile
		{
		private final static String VERSION_PREFIX="Version=";
		
		/**
		 * Every occurrence of the prefix is removed, so a bare version string also parses.
		 */
		public static Version fromVersionString(String version_string)
			{	return new Version(version_string.replace(VERSION_PREFIX, ""));		}
		
		public static String toVersionString(Version version)
			{	return VERSION_PREFIX + version.toString();		}
		}
