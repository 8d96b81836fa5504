/*
 * Runs a regular expression over the content once and stores the groups of every match. Each match
 * also gets a count of how many matches so far, itself included, share its qualifier-group values.
 * When decoders are given, the constructor also builds an index from each decoded non-qualifier
 * group value to the matches that contain it. CachedMatcher walks all matches in order, and
 * IndexedCachedMatcher visits only the matches holding a given decoded value. Both read lists that
 * only the constructor fills.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.encoding.IVariableDecoder;

import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class StickyCachedMatchResult
{
    public StickyCachedMatchResult(final Pattern pattern, final boolean[] qualifiers, 
        final String content, final Set<IVariableDecoder> decoders)
    {
        // The index exists only when decoders are supplied, and IndexedCachedMatcher needs it:
        // built without decoders, it fails on the null map.
        if (decoders != null) { _index = new HashMap<String, Set<Integer>>(); }
        final Matcher matcher = pattern.matcher(content);
        Map<List<String>,Integer> qualifier_match_counts = new HashMap<List<String>,Integer>();
        while (matcher.find()) {
            final List<String> qualified_groups = new ArrayList<String>(matcher.groupCount() + 1);
            // The position this match is about to take in _groups, recorded in the index before
            // the match is added.
            final int group_index = _groups.size(); // allow indexing the current groups we are about to insert
            for (int i = 0; i <= matcher.groupCount(); ++i) {
                qualified_groups.add(matcher.group(i));
                // Groups past the end of the qualifiers array count as non-qualifier groups. Each
                // decoder's result is indexed, so one match can be reached through several decoded
                // forms.
                if (decoders != null && matcher.group(i) != null && (qualifiers.length <= i || !qualifiers[i])) {
                    for (final IVariableDecoder decoder: decoders) {
                       final String decoded = decoder.toDecodedForm(
                           CharBuffer.wrap(matcher.group(i))).toString();
                       Set<Integer> matched = _index.get(decoded);
                       if (matched == null) { matched = new HashSet<Integer>(); }
                       matched.add(group_index);
                       _index.put(decoded, matched);
                    }
                }
            }
            final Integer sticky_match_index = increment(matcher, qualifiers, qualifier_match_counts);
            _groups.add(qualified_groups);
            _sticky_match_index.add(sticky_match_index);
        }
    }

    class CachedMatcher
    {
        public boolean find()
        {
            // Starts from -1, so the first find moves to match 0 and fails at once when there are
            // no matches.
            _match_index += 1;
            return _match_index < _groups.size();
        }
        
        public int getIndex()
        {
            // The per-qualifier-key count computed by increment for the current match.
            return _sticky_match_index.get(_match_index);
        }
        
        public String group(int g)
        {
            return _groups.get(_match_index).get(g);
        }
        
        protected int _match_index = -1;
    }

    class IndexedCachedMatcher
    	extends CachedMatcher
    {
    	IndexedCachedMatcher(final String decoded_value)
    	{
    		// With no entry for the value, find always returns false. Otherwise matches come in
    		// the set's iteration order, not document order.
    		final Set<Integer> matched = _index.get(decoded_value);
    		if (matched != null) {
    			_match_indexes = matched.iterator();
    		}
    	}
    	
    	@Override
    	public boolean find()
    	{
    		if (_match_indexes == null) { return false; }
    		if (!_match_indexes.hasNext()) { return false; }
    		_match_index = _match_indexes.next();
    		return true;
    	}
    	
    	private Iterator<Integer> _match_indexes;
    }
    
    private List<List<String>> _groups = new ArrayList<List<String>>();
    private List<Integer> _sticky_match_index = new ArrayList<Integer>();
    private HashMap<String,Set<Integer>> _index = null;
    
    private static Integer increment(final Matcher matcher, final boolean[] qualifiers, final Map<List<String>,Integer> count)
    {
        // The key is the list of qualifier-group values. For example, with qualifiers {false,
        // true} and group 1 reading "a", "b", "a", the results are 1, 1, 2. With no qualifier set,
        // the key is always empty and the results run 1, 2, 3.
        final List<String> qualifying_match = new ArrayList<String>();
        for (int group = 0; group < qualifiers.length; ++group) {
            if (qualifiers[group]) { qualifying_match.add(matcher.group(group)); }
        }
        Integer group_match_count = count.get(qualifying_match);
        Integer result;
        if (group_match_count == null) { result = new Integer(1); }
        else { result = group_match_count + 1; }
        count.put(qualifying_match, result);
        return result;
    }
}
