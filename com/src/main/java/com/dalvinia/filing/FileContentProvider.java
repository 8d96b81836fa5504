/*
 * Holds a map from algorithm name to bytes and answers lookups by name, giving null when the name
 * is absent.
 */
package com.dalvinia.filing;

import java.util.Map;

public class FileContentProvider
{
	protected FileContentProvider(Map<String, byte[]> content)
	{
		_content = content;
	}
	
	/**	Return content for an algorithm
	**/	
	public byte[] getContent(String algorithm)
	{
		return _content.get(algorithm);
	}
	
	protected final Map<String, byte[]> _content;
}
