/*
 * Collects, for one message, the ranges each filter will replace, grouped into start line, headers
 * and body. Each group is kept sorted by offset with no two ranges overlapping. The constructor
 * asks each filter for its target and inserts it through the static addTarget, which checks
 * neighbours in a TreeSet. Later, the instance addTarget and removeTarget edit the per-segment
 * arrays under the object's lock. A segment with no targets holds null rather than an empty array,
 * and getFilterTargets returns that array directly.
 */
package com.dalvinia.net.http.filter;

import com.aldelix.util.ArrayUtils;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.MessageBody;

import java.util.Arrays;
import java.util.SortedSet;
import java.util.TreeSet;

public final class FilterMap
{
	//-----------------------------------------------------------------------------------------------
	public FilterMap(HttpMessage inRequest,HttpFilterList inFilterList) throws InvalidFilterConfiguration
	{
		_message=inRequest;
		// With no filter list every segment stays null.
		if (inFilterList==null) return;
		TreeSet in_start_line=null;
		TreeSet in_headers=null;
		TreeSet in_body=null;
		MessageBody body=inRequest.getBody();
		int body_length=0;
		if (body!=null)
			body_length=body.getLength();
		
		for(int i=0;i<inFilterList.size();i++)
		{
			HttpFilter filter=inFilterList.getFilter(i);
			FilterTarget target=filter.mapFilter(inRequest);
			if (target==null) continue;
			// A segment value other than the three constants matches no case, so that target is
			// dropped.
			switch(target._filter.getMessageSegment())
			{
				case HttpFilter.SEGMENT_START_LINE: // start line
					if (in_start_line==null)
						in_start_line=new TreeSet();
					addTarget(target,in_start_line,inRequest.getStartLine().getLengthWithLineTerminators());
					break;

				case HttpFilter.SEGMENT_HEADER: // headers
					if (in_headers==null)
						in_headers=new TreeSet();
					addTarget(target,in_headers,inRequest.getHeaders().getLength());
					break;

				case HttpFilter.SEGMENT_BODY: // body
					if (in_body==null)
						in_body=new TreeSet();
					addTarget(target,in_body,body_length);
					break;
			}
		}
		setTargets(HttpFilter.SEGMENT_START_LINE,in_start_line);
		setTargets(HttpFilter.SEGMENT_HEADER,in_headers);
		setTargets(HttpFilter.SEGMENT_BODY,in_body);
	}

	private void setTargets(int inSegment,SortedSet inTargets)
	{
		if (inTargets==null) return;
		_filter_targets[inSegment]=(FilterTarget[]) inTargets.toArray(new FilterTarget[inTargets.size()]);
	}

	//-----------------------------------------------------------------------------------------------
	private static void addTarget(FilterTarget inTarget,SortedSet inSortedSet,int inSegmentLength) 
	throws InvalidFilterConfiguration
	{
		// check for overlap from below
		int previous_target_end=0;
		// A target must start at or after the end of the one before it. It must also end at or
		// before the start of the next one, or at the segment length when it is last. Example: a
		// previous target at 10 with length 5 ends at 15, so a new target at 14 fails and one at
		// 15 passes.
		int next_target_start=inSegmentLength;
		// Ordering follows FilterTarget.compareTo, by offset and then by creation order; the new
		// target is not yet in the set, so tailSet holds only later targets.
		SortedSet head_set=inSortedSet.headSet(inTarget);
		FilterTarget previous_target=null;
		if (!head_set.isEmpty())
		{
			previous_target=(FilterTarget) head_set.last();
			previous_target_end=previous_target._offset+previous_target._length;
		}
		if (inTarget._offset<previous_target_end)
			InvalidFilterConfiguration.fail(inTarget,previous_target);

		// check for overlap from above
		SortedSet tail_set=inSortedSet.tailSet(inTarget);
		FilterTarget next_target=null;
		if (!tail_set.isEmpty())
		{
			next_target=(FilterTarget) tail_set.first();
			next_target_start=next_target._offset;
		}
		if (next_target_start<inTarget._offset+inTarget._length)
			InvalidFilterConfiguration.fail(inTarget,next_target);

		// no problems, add the descriptor
		inSortedSet.add(inTarget);
	}

	//-----------------------------------------------------------------------------------------------
	public FilterTarget[] getFilterTargets(int inSegment)
	{
		return _filter_targets[inSegment];
	}

	//-----------------------------------------------------------------------------------------------
	public synchronized void addTarget(HttpFilter inFilter)
	throws InvalidFilterConfiguration
	{
		FilterTarget target=inFilter.mapFilter(_message);
		if (target==null)
			return;
		int target_segment=inFilter.getMessageSegment();
		FilterTarget previous_target=null;
		FilterTarget next_target=null;
		int next_target_offset=0;
		int insert_index=0;

		if (_filter_targets[target_segment]!=null)
		{
			// A new target normally has a fresh sort ID, so the search misses and returns minus
			// the insertion point minus one. Flipping the bits gives the insertion point; only a
			// target already present makes it negative.
			insert_index=Arrays.binarySearch(_filter_targets[target_segment],target);
			insert_index=~insert_index;
			if (insert_index<0) // the target is already in the map
				return;
		}
			
		int previous_target_offset=0;
		if (insert_index>0)
		{
			previous_target=_filter_targets[target_segment][insert_index-1];
			previous_target_offset=previous_target._offset+previous_target._length;
		}
		
		if (target._offset<previous_target_offset)
			InvalidFilterConfiguration.fail(target,previous_target);

		if (_filter_targets[target_segment]!=null && (insert_index<_filter_targets[target_segment].length))
		{
			next_target=_filter_targets[target_segment][insert_index];
			next_target_offset=next_target._offset;
		}
		else
		{
			// With no following target, the end bound is the message's current length for that
			// segment.
			switch(target_segment)
			{
				case HttpFilter.SEGMENT_START_LINE: // start line
					next_target_offset=_message.getStartLine().getLengthWithLineTerminators();
					break;
				case HttpFilter.SEGMENT_HEADER: // headers
					next_target_offset=_message.getHeaders().getLength();
					break;
				case HttpFilter.SEGMENT_BODY: // body
					next_target_offset=_message.getBodyLength();
					break;
			}
		}
		
		if (next_target_offset<target._offset+target._length)
			InvalidFilterConfiguration.fail(target,next_target);
		
		// no problems, so we insert the target
		if (_filter_targets[target_segment]==null)
			_filter_targets[target_segment]=new FilterTarget[] { target };
		else
			_filter_targets[target_segment]=ArrayUtils.insert(_filter_targets[target_segment],target,insert_index);
	}

	//-----------------------------------------------------------------------------------------------
	public synchronized boolean removeTarget(HttpFilter inFilter)
	{
		// Matches by filter identity and removes only the first target of that filter; removing
		// the last one sets the segment back to null.
		int target_segment=inFilter.getMessageSegment();
		FilterTarget[] targets=_filter_targets[target_segment];
		if (targets!=null)
		{
			for(int i=0;i<targets.length;i++)
			{
				if (targets[i]._filter==inFilter)
				{
					if (targets.length==1) _filter_targets[target_segment]=null;
					else _filter_targets[target_segment]=ArrayUtils.removeIndex(targets,i);
					return true;
				}
			}
		}
		return false;
	}
	
	//-----------------------------------------------------------------------------------------------
	private final FilterTarget[][] _filter_targets=new FilterTarget[3][];
	private final HttpMessage _message;
}
