package com.aldelix.trainer.report;

import com.aldelix.trainer.model.iStatistic;
import com.aldelix.util.ArrayUtils;
import com.aldelix.util.DateUtil;
import com.aldelix.util.NumberUtil;

import java.awt.Color;

/**
 * Statistics for one user level of a load test. The fields are public and filled in by the caller,
 * so every getter only formats whatever values have been stored.
 */
public class UserLevelStatistic implements iStatistic
{
	public UserLevelStatistic(int num_users, int num_pages)
	{
		_num_users     = num_users;
		// One slot per page, each initially 0 until the caller fills it in.
		_page_max_duration = new long[num_pages];
	}

	public String getErrorRate()
	{
		return(NumberUtil.formatFractionAsPercent2DecimalDigit(_error_rate));
	}

   public String getDurationCompliance()
   {
      return(NumberUtil.formatFractionAsPercent2DecimalDigit(_duration_compliance));
   }
	
	public String getMaximumDuration()
	{
		return(DateUtil.toDurationString(_maximum_duration, 2));
	}

	public String getThresholdsSatisfied()
	{
		return(_threholds_satisfied? "yes" : "no");
	}
	
	public String getUsers()
	{
		return(NumberUtil.formatInteger(_num_users));
	}

	public int getUsersInt()
	{
		return(_num_users);
	}

	/**
	 * Retrieves the names for the statistics supported
	 */
	public String[] getNames()
	{
		return(NAMES);
	}

	/**
	 * Retrieve the index for the specified statistic name
	 */
	public int getNameIndex(String name)
	{
		return(ArrayUtils.findInStringArray(NAMES, name));
	}

	/**
	 * Retrieve the value of the specified statistic.  Unknown statistics
	 * return NaN.
	 */
	public Number getStatistic(int stat)
	{
		switch (stat)
		{
			case STAT_USERS :
				return(_num_users);
				
			case STAT_DURATION :
				return(_maximum_duration);

			case STAT_ERROR_RATE :
				return(_error_rate);

			default :
				// Unknown indexes, including 0, give a Float NaN rather than throwing, so callers
				// can still plot a gap.
				return(new Float(Float.NaN));
		}
	}

	/**
	 * Retrieves the default graph scale factor for the statistic mapped to the specified
	 * index
	 */
	public float getDefaultScale(int statistic_index)
	{
		// The index is not range-checked, so a value outside 0 to 3 throws
		// ArrayIndexOutOfBoundsException.
		return(SCALES[statistic_index]);
	}


	/**
	 * Merging is not supported.
	 */
	public void merge(iStatistic stat)
	{
		throw new IllegalArgumentException("method not supported.");
	}

	public long getTime()
	{
		return(0);
	}

	/**
	 * No-op
	 */
	public void setTime(long time_stamp)
	{
	}

	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("\nUser Level Stats: ");
		buffer.append(_num_users);
		buffer.append(" users");
		buffer.append("\n\tmaximum duration = "); buffer.append(DateUtil.toDurationString(_maximum_duration, 2));
		buffer.append("\n\terror rate = ");       buffer.append(NumberUtil.formatFractionAsPercent(_error_rate));
		buffer.append("\n\ttotal hits = ");       buffer.append(NumberUtil.formatInteger(_total_hits));
		buffer.append("\n\ttotal errors = ");     buffer.append(NumberUtil.formatInteger(_total_errors));
		buffer.append("\n\tthresholds satisfied: "); buffer.append(_threholds_satisfied);
		buffer.append("\n\tduration compliance: "); buffer.append(NumberUtil.formatFractionAsPercent(_duration_compliance));
		buffer.append("\n\tmaximum page durations: "); buffer.append(ArrayUtils.toDurationStrings(_page_max_duration, 0L, 2));
		return(buffer.toString());
	}

	/**
	 * Returns the number of errors
	 */
	public String getErrors()
	{
		return(NumberUtil.formatInteger(_total_errors));
	}

	/**
	 * @return true if the statistic value is zero/null.
	 */
	public boolean isZero()
	{
		return(false);
	}

	/**
	 * Indexed by the STAT_ constants, so the name at position 2 matches STAT_USERS and the name at
	 * 3 matches STAT_ERROR_RATE. Slots 0 and 1 are blank, which means getNameIndex never yields
	 * the duration statistic for a non-empty name.
	 */
	private static final String[] NAMES =
	{
		"",
		"",
		"Users",
		"Error Rate (%)"
	};

	/**
	 * Default graph scaling factors
	 */
	public static final float[] SCALES = {0, 0.001f, 1.0f, 100.0f};

	/* True if the pages within the flow met their duration
	 * thresholds
	 */
	public boolean      _threholds_satisfied;
	public int          _failed_pages;
	public int          _passed_pages;

	public long   _maximum_duration;
	public float  _error_rate;
	public long	  _total_errors;
	public long	  _total_hits;
	public int	  _num_users;
   public float  _duration_compliance;
	
	public long[] _page_max_duration;

	/* Statistic types that can be queried.
	 */
	public static final int STAT_DURATION    = 1;
	/**
	 * These values double as indexes into NAMES, SCALES and PREFERRED_COLOR, so all four must keep
	 * the same order and length.
	 */
	public static final int STAT_USERS	     = 2;
	public static final int STAT_ERROR_RATE = 3;

	/* Preferred plot color for this statistic type
	 */
	public static Color[] PREFERRED_COLOR  =
	{
		null,
		Color.RED,
		Color.BLUE,
		Color.YELLOW,
	};
}
