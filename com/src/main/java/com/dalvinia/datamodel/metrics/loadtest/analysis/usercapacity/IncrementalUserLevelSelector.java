package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

//=======================================================================
/** Selects UserLevels by automatically creating samples within a simple
		range of values. This is useful when the actual sampled values don't
		matter...rather, you wish to evaluate a set of metrics at various
		workload levels.
 *
 */
public class IncrementalUserLevelSelector extends UserLevelSelector implements Serializable {

	private int _start_at;
	private int _up_to;
	private int _interval;
	private int _range;

	//=======================================================================
	/** Define a UserLevelSelector that automatically creates UserLevels that have a
			start value up to an end value at regular increments.
		@param start_at the User Level value to start at
		@param up_to the highest User Level value
		@param interval the User interval to step at.
		@param range sample points plus and minus this amount will _also_ be included,
			so with range=1 and an interval of 100 the levels are 99-101, 199-201,
			299-301, etc. A lower bound below 0 is clamped to 0, and an upper bound
			is clamped to the highest user level of the result.
	 */
	public IncrementalUserLevelSelector(int start_at, int up_to, int interval, int range)
	{
		_start_at = start_at;
		_up_to = up_to;
		_interval = interval;
		_range = range;
	}
	
	//=======================================================================
	/** The minimum User Level. */
	public int getStart()
	{
		return _start_at;
	}
	
	//=======================================================================
	/** The maximum User Level. */
	public int getEnd()
	{
		return _up_to;
	}

	//=======================================================================
	/** The interval at which samples are taken, from start to end inclusive. @see getStart() @see getEnd() */
	public int getInterval()
	{
		return _interval;
	}
	
	//=======================================================================
	/** Retrieves the range used to auto-select values above and below the identified points. */
	public int getRange()
	{
		return _range;
	}
	
	// @see com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevelSelector#getLevels(com.dalvinia.datamodel.metrics.loadtest.LoadtestResult)
	@Override
	public List<UserLevel> getLevels(LoadtestResult result)
	{
		int highest_user_level = result.getMaxUsers();
		List<UserLevel> userlevels = new ArrayList<UserLevel>();
		for(int i=_start_at; i<=_up_to; i+=_interval)
		{
			if(i-_range > highest_user_level)
				break;

			UserLevel top_userlevel = null;
			if(_range == 0)
				top_userlevel = new UserLevel(i);
			else
				top_userlevel = new UserLevel(Math.max(i - _range, 0), i, Math.min(i+_range, highest_user_level));

			if(result.hasSampleFor( top_userlevel ))
				userlevels.add(top_userlevel);
		}
		return userlevels;
	}
}
