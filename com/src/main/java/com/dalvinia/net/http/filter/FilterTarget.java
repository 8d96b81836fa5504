package com.dalvinia.net.http.filter;

/**
 * Identifies a byte range within one segment that a filter replaces. Targets order by offset, then
 * by creation ID.
 */
public class FilterTarget implements Comparable<FilterTarget>
{
	public FilterTarget()
	{
		// The lock is on the runtime class, so subclasses lock a different monitor while sharing
		// the static counter. NEXT_ID is therefore unique only among targets created through the
		// same class.
		synchronized(getClass())
		{
			_sort_id=NEXT_ID++;
		}
	}
			
	//-----------------------------------------------------------------------------------------------
	public int compareTo(FilterTarget inFilterMap)
	{
		// Subtraction is safe here only while offsets stay within the int range of segment
		// lengths.
		int result=_offset-inFilterMap._offset;
		if (result==0)
		{
			// fall back to the ID so targets with the same offset
			// can both be kept in a sorted set
			result=_sort_id-inFilterMap._sort_id;
			if (result==0 && this!=inFilterMap)
				throw new IllegalArgumentException("FilterTarget.compare: two targets with the same _sort_id!");
		}
		return result;
	}

	//-----------------------------------------------------------------------------------------------
	public int _offset;
	public int _length;
	public HttpFilter _filter;
	private int _sort_id;
	private static int NEXT_ID=0;
}
