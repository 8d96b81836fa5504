/*
 * Aggregates one installation's sessions: recordUsage counts each usage and widens the first and
 * last usage times, from which getUseSpan derives the span in calendar days.
 */
package com.dalvinia.util.usage;

import com.aldelix.util.DateUtil;
import com.aldelix.util.Debug;

/**
 * Keeps track of a user's usage across a number of sessions.
 */
public class UserStats
{
	public UserStats( String iid )
	{
		_iid = iid;
		if( iid == null )
			Debug.log.out( "UserStats.UserStats() - null iid!" );
	}

	public void recordUsage( long when )
	{
		_usages++;
		if( when < _first_usage )
			_first_usage = when;
		if( when > _last_usage )
			_last_usage = when;
	}

	public int getUsages()
	{
		return _usages;
	}

	public long getFirstUseTime()
	{
		return _first_usage;
	}

	public int getUseSpan()
	{
		// Equal times give 0 without date arithmetic, e.g. after a single recorded usage.
		if( _first_usage == _last_usage )
			return 0;
		return DateUtil.getJulianDay( _last_usage ) - DateUtil.getJulianDay( _first_usage );
	}
	
	public long getLastUsageTime()
	{
		return _last_usage;
	}

	public String getIID()
	{
		return _iid;
	}
	
	private String _iid;
	private int _usages = 0;
	/**
	 * Starts at the largest long so the first recorded time always replaces it.
	 */
	private long _first_usage = Long.MAX_VALUE;
	private long _last_usage = 0;
}
