package com.dalvinia.util.parsing;

import java.util.Comparator;

/**
 * Orders regions of the same content by position: by start, then the shorter first.
 */
public final class RegionComparator
	implements Comparator<Region>
{
	public static final RegionComparator INSTANCE = new RegionComparator();
	
	private RegionComparator()
	{
	}
	
	@Override
	public int compare(Region a, Region b)
	{
		// Only offsets are compared and the arrays are never looked at, so regions of different
		// arrays still get an order.
		if (a._start != b._start)
			return a._start < b._start ? -1 : 1;
		return Integer.compare(a._end, b._end);
	}
}
