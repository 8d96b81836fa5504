package com.dalvinia.util.usage;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Counts events in time slices and allows for each slice to contain tagged events as well.
 */
public class TaggedEventMap extends EventMap
{
	public TaggedEventMap( long event_duration, long base_date, int history_length )
	{
		super( event_duration, base_date, history_length );
	}

	/**
	 * Returns null when the time falls outside the history range. Otherwise it returns the tag map
	 * for that slice, creating empty maps up to that index as needed, so the same call for the
	 * same slice returns the same map.
	 */
	public HashMap getEventTags( long when )
	{
		int event_index = getEventIndex( when );
		if( event_index == -1 )
		{
			// this date is outside of the history map range
			return null;
		}

		HashMap old_map = null;
		try
		{
			old_map = (HashMap)_tags.get( event_index );
		}
		catch( IndexOutOfBoundsException e )
		{
		}

		if( old_map != null )
		{
			return old_map;
		}
		else
		{
			// make sure there is enough space in the array
			for( int i = _tags.size(); i <= event_index; ++i )
			{
				_tags.add( i, new HashMap() );
			}
			// create a new map and add it to the tags list
			HashMap new_map = new HashMap();
			_tags.set( event_index, new_map );

			return new_map;

		}
	}

	private ArrayList _tags = new ArrayList();
}
