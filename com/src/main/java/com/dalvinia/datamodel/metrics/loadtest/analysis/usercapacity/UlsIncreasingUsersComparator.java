/*
 * Orders user-level tallies by ascending user count. It returns zero for equal counts and a
 * positive value when the first count is larger. Arguments of any other type throw
 * IllegalArgumentException.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity;

import java.util.Comparator;

class UlsIncreasingUsersComparator implements Comparator
{
	public int compare(Object o1, Object o2)
	{
		if (!(o1 instanceof UserLevelSamples) || !(o2 instanceof UserLevelSamples))
			throw new IllegalArgumentException("Can't compare a " + o1.getClass().getName() + " to a " + o2.getClass().getName());
		UserLevelSamples uls1 = (UserLevelSamples)o1;
		UserLevelSamples uls2 = (UserLevelSamples)o2;
		if (uls1._users < uls2._users)
			return -1;
		if (uls1._users == uls2._users)
			return 0;
		return 11;
	}
}
