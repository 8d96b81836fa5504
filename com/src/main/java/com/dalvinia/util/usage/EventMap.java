package com.dalvinia.util.usage;

import com.aldelix.util.DateUtil;

import java.util.ArrayList;

/**
 * Reports on aggregate occurences of an event in pre-defined periods of time
 * around a reference time.
 * <p>
 * This is used to measure trends in the daily, weekly and monthly counts of
 * events.
 */
public class EventMap {

	/**
	 * Construct an EventMap.
	 * @param period The time period for a single event interval.
	 * @param main_reference_time The reference date/time for the ranges of event
	 * occurrences, represented in milliseconds as per System.currentTimeMillis().
	 * @param max_event_index The maximum index for a given event period. This value is used to ignore events that occured too
	 * long ago (a value of 10 and a period of days indicates that days older than 10 days
	 * from main_reference_time won't be counted.)
	 */

	public EventMap(long period, long main_reference_time, int max_event_index) {
		_period = period;
		_ref_time = main_reference_time;
		_max = max_event_index;
	}

	/**
	 * Augments the count for period in which the given time occurs.
	 * @param time The time in milliseconds that falls in the period of interest.
	 */
	public void countEvent(long time) {
		countEvent(time, 1);
	}

	/**
	 * Augments the count for period in which the given time occurs.
	 * @param time The time in milliseconds that falls in the period of interest.
	 * @param count The amount by which to increment the current count for the period.
	 */
	public void countEvent(long time, int count) {

		int index = getEventIndex(time);

		// If time didn't fall in a period we are interested in, don't count this event.
		if (index == -1)
			return;

		// getEventIndex can return other negatives when the int cast overflows for a huge time
		// difference.
		if (index < 0) {
			// If an illegal time index shows up here, the whole EventMap will have inaccurate results.
			System.out.println ("illegal time index detected for time " + DateUtil.toTimeDateString(time) + ". Events ignored: " + count);
			return;
		}

		// Counts add without an overflow check.
		setEventCount(index, getEventCount(index) + count);
	}

	/**
	 * Returns the zero-based index for the event given its date/time.
	 * @param time The time in milliseconds that falls in the period of interest.
	 * @return The index of the event, or -1 if this event doesn't fall in a period of interest.
	 */
	protected int getEventIndex(long time) {
		// Math.abs means times before and after the reference share an index. With a day period,
		// 36 hours on either side gives index 1.
		int index = (int)(Math.abs(_ref_time - time) / _period);
		// The maximum is inclusive, so a maximum of 30 keeps indexes 0 to 30, which is 31 periods.
		return (index > _max ? -1 : index);
	}

	/**
	 * Returns the number of events in the interval with the specified event index.
	 * @param index The index of the event period in question.
	 * @return The number of events in the interval.
	 */
	public int getEventCount(int index) {
		Integer event_count = null;
		try {
			// The catch turns an index past the end of the list into a count of 0.
			event_count = (Integer)_counters.get(index);
		} catch (Exception ex) { }

		if (event_count == null)
			return 0;
		else
			return event_count.intValue();
	} 

	private void setEventCount (int index, int count) {
		// Gaps below the index are filled with zeros so that set never goes out of range.
		for (int i = _counters.size(); i <= index; i ++) {
			_counters.add(i, Integer.valueOf(0));
		}
		_counters.set(index, count);
	}


	/**
	 * Returns the total number of Event periods searched when the number 
	 * of events was calculated. Also, this value returns one higher
	 * than the highest index of all Event periods with counts (or greater
	 * if no calls to 'countEvent (long)' were made with a high enough 
	 * event index.)
	 * <p>
	 * For example, if no calls to 'countEvent (long)' were made, this 
	 * method will return 0. If a call is then made where the time
	 * indicates 3 periods before the reference time given by '_ref_time', 
	 * this method will return 4 (-> 0..3). 
	 * 
	 * @return index count
	 */
	public int getEventListSize() {
		return _counters.size();
	}

	private ArrayList _counters = new ArrayList();
	private  long _ref_time, _period;
	private  long _max; // max. period index value to allow before ignoring the count

	public static final long 
	PERIOD_DAY = 1000L * 60 * 60 * 24,        // millis * sec/min * min/hr * hr/day
	PERIOD_WEEK = PERIOD_DAY * 7,              // days * 7 days/week
	PERIOD_MONTH = PERIOD_DAY * 30;            // days * 30 days/month
}
