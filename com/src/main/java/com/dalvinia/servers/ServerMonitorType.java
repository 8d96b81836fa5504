package com.dalvinia.servers;

import com.aldelix.util.TextFactory;

/**
 * Enumeration describing all possible sources that can be used
 * for retrieving OS performance data.
 * <p>
 * Each {@link ServerMonitor instance} refers to one of these values.
 */
public enum ServerMonitorType
{
	/** WebPerf Basic Server Monitor */
	WP_BASIC,
	/** WebPerf Advanced Server Monitor */
	WP_ADVANCED,
	/** Direct http-based system performance monitor */
	HTTP,
	/** Basic direct connection to Windows Performance Monitor */
	WINDOWS_DIRECT,
	/** Legacy performance monitor */
	@SuppressWarnings("dep-ann") LEGACY;





	/**
	 * Only WP_ADVANCED needs a license; every other type, including any value added later,
	 * defaults to false.
	 */
	public boolean requiresLicense()
	{
		switch(this)
		{
		case WP_ADVANCED: return true;
		default: return false;
		}
	}


	/**
	 * Retrieves the label to present in places where the enumerated value should be shown to standard users.
	 * 
	 * @return the label to use for representing this value
	 */
	public String toLocalizedString()
	{
		// LEGACY and any value not listed below fall back to the legacy label key.
		String key = "ServerMonitorType.legacy";

		switch(this)
		{
		case WP_ADVANCED: key = "ServerMonitorType.wp_advanced"; break;
		case WP_BASIC: key = "ServerMonitorType.wp_basic"; break;
		case HTTP: key = "ServerMonitorType.http"; break;
		case WINDOWS_DIRECT: key = "ServerMonitorType.windows"; break;
		default: break;
		}

		return TextFactory.getText(key);
	}
}
