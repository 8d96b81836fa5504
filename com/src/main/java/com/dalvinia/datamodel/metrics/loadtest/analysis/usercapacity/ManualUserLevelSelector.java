package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A UserLevelSelector that yields the set of preselected user levels, as long
 * as the sampled data allows for them.
 * 
 * Levels are returned in order until one is reached whose minimum exceeds the
 * highest user level of the result; that level and all following ones are
 * left out.
 */
public class ManualUserLevelSelector extends UserLevelSelector implements Serializable
{
	static final long serialVersionUID = 7002318661192537211L;
	
	public ManualUserLevelSelector(List<UserLevel> selected_levels)
	{
		// The list is stored by reference and changed in place by add and removeLevelAt. getLevels
		// expects it sorted by ascending minimum, because it stops at the first level that is too
		// high.
		_levels = selected_levels;
	}

	// @see com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevelSelector#getLevels(com.dalvinia.datamodel.metrics.loadtest.LoadtestResult)
	@Override
	public List<UserLevel> getLevels(LoadtestResult result)
	{
		int highest_user_level = result.getMaxUsers();
		List<UserLevel> userlevels = new ArrayList<UserLevel>();
		for(UserLevel manual_level : _levels)
		{
			if(manual_level.getMinimum() <= highest_user_level)
				userlevels.add( manual_level );
			else
				break;
		}
		return userlevels;
	}
	
	/** Removes the user level at the given index. */
	public void removeLevelAt(int index)
	{
		_levels.remove( index );
	}
	
	public void add(UserLevel level)
	{
		_levels.add( level );
		// Re-sorting after every add keeps the ascending order that the early break in getLevels
		// depends on. Levels added this way need no particular order.
		Collections.sort( _levels );
	}

	private List<UserLevel> _levels = null;
}
