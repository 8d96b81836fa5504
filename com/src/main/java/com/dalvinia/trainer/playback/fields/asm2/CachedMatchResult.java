/*
 * Runs a regex over one input at construction and stores every match's groups as strings, group 0
 * plus each capture group, with null for groups that took no part. CachedMatcher replays them like
 * a Matcher, and a scan taking over 5 ms is logged with its match count.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.Debug;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class CachedMatchResult
{
	public CachedMatchResult( final Pattern pattern, final String input)
	{
		Matcher matcher = pattern.matcher( input);
		final long start = System.currentTimeMillis();
		while( matcher.find()) {
			List<String> group_hits = new ArrayList<String>( matcher.groupCount() + 1);
			for( int group = 0; group <= matcher.groupCount(); ++group) {
				group_hits.add( matcher.group( group));
			}
			_groups.add( group_hits);
		}
		long elapsed = System.currentTimeMillis() - start;
		if( elapsed > 5) {
			Debug.log.out( "Needed " + elapsed + " milliseconds find " + _groups.size() + " matches for: " + pattern); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
	}

	/**
	 * The cursor starts at -1, so find() must come before group(); each find() moves one match
	 * ahead and returns false once past the last.
	 */
	class CachedMatcher
	{
		public boolean find()
		{
			++_match_index;
			return _match_index < _groups.size();
		}

		public String group( int group_index)
		{
			return _groups.get( _match_index).get( group_index);
		}

		private int _match_index = -1;
	}

	/**
	 * Initialized before the constructor body runs, though declared last.
	 */
	private List<List<String>> _groups = new ArrayList<List<String>>();
}
