package com.dalvinia.util.usage;

/**
 * Creates a historical map by the difference in days between when the user first used the application and when they
 * last used it.
 */
public class UsageSpanMap extends EventMap
{

	/**
	 * Creates a map where each historical element represents the period of days over which the application was used by
	 * the user.
	 * 
	 * @param event_duration length, in milliseconds of each historical element.
	 * @param history_length the number of history elements to keep.
	 */
	public UsageSpanMap( long event_duration, int history_length )
	{
		super( event_duration, 0, history_length );
	}

	public void mapUsage( UserStats stats )
	{
		// the use span is recorded as a negative offset from the base date
		long recording_date = 0 - ( stats.getUseSpan() * PERIOD_DAY );
		countEvent( recording_date );
	}

}
