/*
 * Adds the Cookie header's prefix and postfix byte ranges, set by CookieFilter.mapFilter, to a
 * filter target.
 */
package com.dalvinia.net.http.filter;

class CookieFilterTarget extends FilterTarget
{
	public CookieFilterTarget()
	{
	}

	//-----------------------------------------------------------------------------------------------
	public int _prefix_start;
	public int _prefix_length;
	public int _postfix_start;
	public int _postfix_length;
}
