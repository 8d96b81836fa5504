package com.dalvinia.net.http;

import com.aldelix.trainer.model.SystemProperties;

/**
 * The user's preferences on which differences of status code between a recorded and a replayed
 * response are no error: for each recorded status, the setting "AllowedStatusCodes.STATUS" lists
 * the status codes that also pass.
 */
public class StatusCodePreferences
{
	public static StatusCodePreferences getPrefs()
	{
		return INSTANCE;
	}


	/**
	 * @return true when the actual status is allowed for the recorded one
	 */
	public boolean ignoreDifference(int recorded_status, int actual_status)
	{
		// Identical codes always pass without consulting the settings.
		if (recorded_status == actual_status)
			return true;
		// The allowed codes are looked up on every call rather than held in this object.
		return SystemProperties.getInstance().getAllowedStatusCodesFor(recorded_status).contains(Integer.valueOf(actual_status));
	}


	private StatusCodePreferences()
	{
	}

	private static final StatusCodePreferences INSTANCE = new StatusCodePreferences();
}
