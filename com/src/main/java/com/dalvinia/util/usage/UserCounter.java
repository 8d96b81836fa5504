package com.dalvinia.util.usage;

/**
 * Counts user statistics that meet a given criterion. The criterion are applied in the call to processStats()
 */
public class UserCounter
{
	public UserCounter()
	{
	}

	/**
	 * Counts only the stats where the last usage date is later than this date.
	 * 
	 * @param last_usage_date
	 */
	public UserCounter( long last_usage_date )
	{
		_start_date = last_usage_date;
	}

	/**
	 * A start date of 0 counts every user. Otherwise the last usage must be strictly after it.
	 */
	public void processStats( UserStats stats )
	{
		// process last usage date criteria
		if( _start_date == 0 || stats.getLastUsageTime() > _start_date )
			_count++;
	}

	public int getUserCount()
	{
		return _count;
	}

	public void reset()
	{
		_count = 0;
	}

	private int _count = 0;
	private long _start_date = 0;
}
