/*
 * Accumulates totals over processed session logs: a session count, summed duration in seconds and
 * three SessionCountEventMap histories for day, week and month slices. Each processLog call
 * updates all five in one step, so they stay consistent with each other.
 */
package com.dalvinia.util.usage;

/**
 * Keeps statistics on user sessions.
 */
public class SessionStatsCalculator implements SessionLogCalculator
{

	/**
	 * Slice lengths are one day, seven days and thirty days, each with 30 slices of history.
	 */
	public SessionStatsCalculator()
	{
		// Each map starts at the moment this calculator is built and keeps 30 slices, the value
		// passed as the third argument.
		_daily_session_count_map = new SessionCountEventMap( EventMap.PERIOD_DAY, System.currentTimeMillis(), 30 );
		_weekly_session_count_map = new SessionCountEventMap( EventMap.PERIOD_WEEK, System.currentTimeMillis(), 30 );
		_monthly_session_count_map = new SessionCountEventMap( EventMap.PERIOD_MONTH, System.currentTimeMillis(), 30 );
	}

	public void processLog( SessionLog session_log )
	{
		_total_sessions++;
		// getDuration is the stored length in seconds, so the average is in seconds too.
		_total_session_length += session_log.getDuration();
		_daily_session_count_map.mapSession( session_log );
		_weekly_session_count_map.mapSession( session_log );
		_monthly_session_count_map.mapSession( session_log );
	}

	public int getTotalSessions()
	{
		return _total_sessions;
	}

	public long getAverageSessionDuration()
	{
		if( _total_sessions == 0 )
			return 0;
		// Integer division truncates; 3 sessions totalling 100 seconds give 33. Zero sessions
		// return 0 instead of dividing by zero.
		return _total_session_length / _total_sessions;
	}

	public SessionCountEventMap getDailySessionCountMap()
	{
		return _daily_session_count_map;
	}

	public SessionCountEventMap getWeeklySessionCountMap()
	{
		return _weekly_session_count_map;
	}

	public SessionCountEventMap getMonthlySessionCountMap()
	{
		return _monthly_session_count_map;
	}

	private int _total_sessions = 0;
	private long _total_session_length = 0;
	private SessionCountEventMap _daily_session_count_map;
	private SessionCountEventMap _weekly_session_count_map;
	private SessionCountEventMap _monthly_session_count_map;
}
