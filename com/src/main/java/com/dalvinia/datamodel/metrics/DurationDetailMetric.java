package com.dalvinia.datamodel.metrics;

import java.io.Serializable;

/**
 * An object to store duration metric details.
 */
public class DurationDetailMetric
	implements Serializable
{
	public DurationDetailMetric(
		int[] time,
		int[] duration )
	{
		// Index i of both arrays describes one detail, so the lengths must match; the arrays are
		// kept, not copied.
		if ( time.length != duration.length )
		{
			throw new IllegalArgumentException( "The time and duration arrays must have equal lengths." );
		}
		_time = time;
		_duration = duration;
	}

	/**
	 * Returns the number of recorded details.
	 * @return
	 */
	public int getNumberDetails()
	{
		return _time.length;
	}

	/**
	 * Returns the timestamp of a detail.
	 * @param index
	 * @return
	 */
	public int getTimestamp( int index )
	{
		return _time[ index ];
	}

	/**
	 * Returns the duration of a detail.
	 * @param index
	 * @return
	 */
	public int getDuration( int index )
	{
		// return the duration of the instance
		return _duration[ index ];
	}

	public int getMaximumDuration()
	{
		// Starts from 0, so an empty array or all negative durations return 0.
		int max = 0;
		for ( int d : _duration )
		{
			if ( d > max )
			{
				max = d;
			}
		}
		return max;
	}
	public int[]                _time;
	public int[] _duration;

	static final long serialVersionUID = 4647613154045804978L;
}
