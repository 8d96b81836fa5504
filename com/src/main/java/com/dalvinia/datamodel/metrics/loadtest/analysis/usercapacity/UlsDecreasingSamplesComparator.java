/*
 * Orders user-level tallies by sample count, highest first, and breaks ties by user count, also
 * highest first. For example, (10 users, 5), (20, 5) and (30, 8) sort as 30, 20, 10. Arguments of
 * any other type throw IllegalArgumentException.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity;

import java.util.Comparator;

class UlsDecreasingSamplesComparator implements Comparator
{
	public int compare(Object o1, Object o2)
	{
		if (!(o1 instanceof UserLevelSamples) || !(o2 instanceof UserLevelSamples))
			throw new IllegalArgumentException("Can't compare a " + o1.getClass().getName() + " to a " + o2.getClass().getName());
		UserLevelSamples uls1 = (UserLevelSamples)o1;
		UserLevelSamples uls2 = (UserLevelSamples)o2;
		if (uls1._samples < uls2._samples)
			return 1;
		if (uls1._samples == uls2._samples)
		{
			if (uls1._users < uls2._users)
				return 1;
			if (uls1._users == uls2._users)
				return 0;
			return -1;
		}
		return -1;
	}
}
