package com.aldelix.trainer.model;

import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

/**
 * Represents the properties associated with a particular snapshot of engine statistics.
 * @deprecated
 *
 */
@Deprecated
public class EngineStatistic implements iStatistic, Serializable {

	private long _timestamp = System.currentTimeMillis();
	private byte _cpu_utilization = -1;
	private byte _mem_utilization = -1;
	private int _active_users = 0;
	private int _estimated_users = 0;

	/**
	 * Localized statistic names (i.e. titles).
	 */
	public static final List<String> NAMES;
	static {
		// Order matches the STAT_ indexes 0 to 4, which toString relies on to pair each name with
		// its value.
		String[] names_arr = new String[] { "cpu", "memory", "active_users", "estimated_users", "time" };
		// Names are replaced in place with their localized, interned text.
		for (int i = names_arr.length - 1; i >= 0; i--) {
			names_arr[i] = TextFactory.getText("EngineStatistics." + names_arr[i]).intern();
		}
		NAMES = Collections.unmodifiableList(Arrays.asList(names_arr));
	}

	/** Serial version UID. */
	private static final long serialVersionUID = -1305752583759783453L;

	/** Utility to support empty statistics. */
	public static final byte NO_DATA = (byte) -1;
	public String[] getNames() {
		return null;
	}

	public int getNameIndex(String name) {
		return 0;
	}
	/** Returns the given statistic for the omitted profile test. */
	static Number getOmittedStatistic(ProfileTestStatistic this_stat, int index) {
		// Valid indexes are 0 to 4: 4 gives the time, 2 and 3 give zero users, 0 and 1 give
		// NO_DATA.
		if( 0 > index || index > 4 ) throw new IndexOutOfBoundsException(Integer.toString(index));
		Number stat;
		if( index == 4 )
			stat = this_stat.getTime();
		else if( index >= 2 )
			stat = 0;
		else
			stat = NO_DATA;
		return stat;
	}

	public static final int STAT_CPU = 0;
	public static final int STAT_MEMORY = 1;
	public static final int STAT_ACTIVE_USERS = 2;
	public static final int STAT_ESTIMATED_USERS = 3;
	public static final int STAT_TIME = 4;

	public Number getStatistic(int i) {
		switch( i ) {
		case STAT_CPU: return getPercentCpuUtilization();
		case STAT_MEMORY: return getPercentMemoryUtilization();
		case STAT_ACTIVE_USERS: return getActiveUserCount();
		case STAT_ESTIMATED_USERS: return getEstimatedUserCapacity();
		case STAT_TIME: return getTime();
		default: throw new IndexOutOfBoundsException(Integer.toString(i));
		}
	}

	/**
	 * @return The default scale used to display the Engine statistic.
	 */
	public float getDefaultScale(int i) {
		switch( i )
		{
		default: return 1;
		}		
	}

	public void merge(iStatistic stat) {
		Debug.log.out("EngineStatistic.merge() - attempted to merge " + this + " with " + stat);
	}

	public String getErrors() {
		return null;
	}

	public boolean isZero() {
		// True when both user counts are zero and both percentages are negative (NO_DATA); the
		// bitwise AND of two bytes is negative only if both are.
		return (_active_users | _estimated_users) == 0
		&& (_cpu_utilization & _mem_utilization) < 0;
	}

	/** Returns the time at which this statistic was generated. */
	public long getTime() {
		return _timestamp;
	}

	/** Sets the time at which this statistic was generated. */
	public void setTime(long stampinMS) {
		_timestamp = stampinMS;
	}

	/** Returns the current number active users on the engine. */
	public int getActiveUserCount() { return _active_users; }
	/** Returns the estimated user capacity of the engine. */
	public int getEstimatedUserCapacity() { return _estimated_users; }

	/** Returns the current percentage of CPU utilized on the engine. */
	public int getPercentCpuUtilization() { return _cpu_utilization; }
	/** Returns the current percentage of memory in use on the engine. */
	public int getPercentMemoryUtilization() { return _mem_utilization; }
	public String toString() {
		final int ARRAY_LENGTH = 100;
		StringBuilder buff = new StringBuilder(ARRAY_LENGTH);
		for( ListIterator<String> iter = NAMES.listIterator(); iter.hasNext(); ) {
			buff.append(iter.next());
			buff.append('=');
			// previousIndex is the index of the name just read, used as the statistic index.
			buff.append(getStatistic(iter.previousIndex()));
			if( iter.hasNext() ) buff.append(", ");
		}
		return buff.toString();
	}
}
