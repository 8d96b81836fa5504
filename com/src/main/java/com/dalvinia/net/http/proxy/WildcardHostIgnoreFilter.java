package com.dalvinia.net.http.proxy;

import com.aldelix.util.Debug;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Compares a hostname to a wildcard to determine whether to not
 * to use the proxy.  All matches are case-sensitive.
 * 
 * Notes:
 * -If the wildcard is <pre>xxx***xxx</pre>, it is changed to <pre>xxx*xxx</pre>.
 * 
 * -Wildcards of <pre>xx*xx*</pre>, <pre>xx*xx**</pre>, <pre>xx*xx***</pre> etc
 * will behave identically.
 * 
 * -If the pattern ends in a wildcard, or the pattern starts with a wildcard,
 * regardless of the number of '*'s used (1, 2, 3 etc), the behavior will be the same.
 * So a pattern of '*.host.example' will match hosts ending with '.host.example',
 * a pattern of 'test*' will match hosts starting with 'test'.
 * 
 * -A complex wildcard filter may be of the form: xxx*yyy*zzz.*.ttt,
 * and this will match any host starting with 'xxx', then containing
 * 'yyy' and 'zzz.' in that order, and which ends with '.ttt'.
 * Such as: xxxyyyzzz.test.ttt, xxxayyybzzz.c.ttt.
 * 
 * -A wildcard of '' only matches the host name ''.
 * A wildcard of '*' matches any host name, including empty.
 * A wildcard of '**' is treated like '*'.
 */
public class WildcardHostIgnoreFilter implements iProxyIgnoreCalculator, Serializable {	
	/**
	 * The host must match <code>wildcard</code>.
	 * All uses of multiple wildcards in sequence are treated as a single
	 * wildcard.
	 * 
	 * @param wildcard
	 * @param is_end_always_wild - if not <code>null</code>, overrides
	 * whether the wildcard string ends in a wildcard or not.  Useful if
	 * the <code>wildcard</code> is acquired from a text box and the trailing
	 * wildcard may not be specified.
	 */
	public WildcardHostIgnoreFilter(String wildcard, Boolean is_end_always_wild)
	{
		// Runs of '*' collapse to one, so "a**b" and "a*b" build the same parts and compare equal.
		wildcard = wildcard.replaceAll("\\*+", "*");
		List<String> list = new ArrayList<String>(4);
		
		boolean is_start_always_wild = false;
		boolean is_end_wild = false;
		
		if (wildcard.length() != 0)
		{
			// start wild only when starting with '*'
			is_start_always_wild = wildcard.charAt(0) == '*'; 
	
			int i_start = is_start_always_wild ? 1 : 0;
			int i_end;
			
			// Each '*' ends a literal part; "a*b*c" yields parts [a, b] here and "c" is added
			// after the loop.
			while ((i_end = wildcard.indexOf('*',i_start)) >= 0) //split at each wildcard
			{
				list.add(wildcard.substring(i_start,i_end));
				i_start = i_end + 1;
			}
			
			// If the last '*' was the final character nothing remains, so no trailing part is
			// added and the end is wild.
			is_end_wild = i_start == wildcard.length();	//pattern ends with '*'
			if (!is_end_wild)
				list.add(wildcard.substring(i_start));
		}

		// Empty only for "" or "*"; clearing the start flag makes "*" and "**" compare equal to
		// each other.
		if (list.isEmpty())
		{
			list = Collections.emptyList();
			is_start_always_wild = false;
		}

		// The caller's override wins over the pattern's own trailing '*', e.g. "test" with TRUE
		// behaves like "test*".
		if (is_end_always_wild != null)
			is_end_wild = is_end_always_wild;
		
		_string_parts = list;
		_start_wild = is_start_always_wild;
		_end_wild = is_end_wild;			
	}
	
	
	/*
	 * Basic logic for finding a match is:
	 * 1. does the host name resolve to an address string?
	 * 2. is the host name, or the address string,
	 * matched by the wildcard pattern?
	 */
	public boolean ignore(String host)
	{
		// first test host name
		if (ignoreName(host))
			return true;
		
		// now test resolved name
		try
		{
			// Tried only after the raw name fails, so a numeric pattern such as "10.*" can match a
			// hostname by its resolved address.
			InetAddress addr = InetAddress.getByName(host);
			boolean ignore = ignoreName(addr.getHostAddress());
			return ignore;
		}
		catch (UnknownHostException e)
		{
			// An unresolvable host is never ignored unless its name already matched, so it still
			// goes through the proxy.
			Debug.log.out("WildcardHostIgnoreFilter.ignore() - couldn't resolve host " + host);
			return false;
		}
	}
		
	
	/** True for a match */
	private boolean ignoreName(String host)
	{
		// no parts: the wildcard was '' or '*'
		if (_string_parts.isEmpty())
			return _end_wild || host.length() == 0;
		
		// i_host is where the next part may start to match; parts must appear in order without
		// overlapping.
		int i_host = 0;
		int i_part=0;
		if (!_start_wild)	//match from start... 
		{
			String start = _string_parts.get(i_part++);
			// must start with given string
			if (!host.startsWith(start))
				return false;
			i_host += start.length();
		}
		//find all strings in sequence...
		while (i_part < _string_parts.size())
		{
			String part = _string_parts.get(i_part++);
			// unless the end is wild, the last part has to be at the end of the host
			int new_index = (!_end_wild && i_part == _string_parts.size())
				? host.lastIndexOf(part)
				: host.indexOf(part, i_host);
			// Also catches -1 and a last part found before earlier parts, e.g. "b*a" against
			// "ba...a" only if it follows them.
			if (new_index < i_host)	// missing part
				return false;
			i_host = new_index + part.length();
		}
		
		//match to end
		if (_end_wild)
			return true;
		
		// A non-wild end needs the last match to reach the end of the host exactly.
		return i_host == host.length();
			
	}
	
	
	@Override
	public int hashCode() {		
		return getClass().hashCode() ^
			_string_parts.hashCode() ^
			Boolean.valueOf(_start_wild).hashCode() ^
			Boolean.valueOf(_end_wild).hashCode();
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (o == this)
			return true;
		
		if (!(o instanceof WildcardHostIgnoreFilter))
			return false;
		
		WildcardHostIgnoreFilter c = (WildcardHostIgnoreFilter)o;

		// Equality uses the normalized parts and flags, not the original string.
		return _start_wild == c._start_wild &&
			_end_wild == c._end_wild &&
			_string_parts.equals(c._string_parts);	
	}
	
	private final List<String> _string_parts;
	private final boolean _start_wild, _end_wild;
    static final long serialVersionUID =  -4046212127630630937L;

}
