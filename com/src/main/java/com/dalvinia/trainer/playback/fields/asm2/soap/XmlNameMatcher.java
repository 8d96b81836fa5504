/*
 * Tests whether a node's whole name equals a fixed name, optionally allowing any namespace prefix
 * and ignoring case. The compiled pattern is built lazily, and each setter discards it, all under
 * the instance lock.
 */
package com.dalvinia.trainer.playback.fields.asm2.soap;

import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;

import java.util.regex.Pattern;

public class XmlNameMatcher
{
	public XmlNameMatcher(final String name)
	{
		_name = name;
	}
	
	public synchronized void setIgnoreNamespace(final boolean ignore)
	{
		_ignore_namespace = ignore;
		_pattern = null;
	}
	
	public synchronized void setIgnoreCase(final boolean ignore)
	{
		_ignore_case = ignore;
		_pattern = null;
	}
	
	public synchronized Pattern getPattern()
	{
		if(_pattern == null)
		{
			// Quoting makes the name match literally. With namespaces ignored, an optional
			// "prefix:" is allowed, so "Body" matches both "Body" and "soap:Body".
			String p = Pattern.quote(_name);
			
			if(_ignore_namespace) p = "(?:[\\w.\\-]+\\:)?"+p;
			
			int flags = 0;
			if(_ignore_case) flags |= Pattern.CASE_INSENSITIVE;
			
			_pattern = Pattern.compile(p, flags);
		}
		
		return _pattern;
	}
	
	private final String _name;
	
	private boolean _ignore_namespace;
	private boolean _ignore_case;
	
	private Pattern _pattern;

	/**
	 * A node without a name never matches. Otherwise the entire name must match, not just a part
	 * of it.
	 */
	public boolean isMatch(final NameValueFieldFacade node)
	{
		final FieldFacade name = node.getName();
		if(name == null) return false;
		
		final Pattern p = getPattern();
		return p.matcher(name.getStringValue()).matches();
	}
}
