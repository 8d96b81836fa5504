package com.dalvinia.util.usage;

import com.dalvinia.privilege.ApplicationMode.Mode;

import java.util.List;

/**
 * This class filters the session log based on the key/values within the properties. The default configuration means that
 * all logs are accepted. However, if this is configured through the constructor or the public fields then the
 * sessionlog properties can be used to selectively accept logs.
 *
 */
public class SessionLogFilter
{
	public SessionLogFilter()
	{

	}

	/**
	 * Only a true flag is stored, so false and the no-argument constructor behave alike. A null
	 * flag throws on unboxing. A null list accepts any IID.
	 */
	public SessionLogFilter( Boolean ignore_demo_users, List<String> iids_to_process )
	{
		if( ignore_demo_users )
		{
			_ignore_demo_users = ignore_demo_users;
		}

		_iids_to_process = iids_to_process;
	}

	/**
	 * When the flag is set, only logs whose mode is DEMO pass, and a log with no mode is rejected.
	 * When a list is set, the log's IID must be in it.
	 */
	public boolean accept( SessionLog session_log )
	{
		if( _ignore_demo_users != null )
		{
			Mode mode = session_log.getApplicationMode();

			// Once we take the mode out of the session log we need to be aware that we are not breaking data reporting systems
			if( mode == null || !mode.equals( Mode.DEMO ) )
			{
				return false;
			}
		}

		if( _iids_to_process != null && !_iids_to_process.contains( session_log.getIID() ) )
		{
			return false;
		}

		return true;
	}

	public Boolean _ignore_demo_users = null;
	public List<String> _iids_to_process = null;
}
