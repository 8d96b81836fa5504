/*
 * Filter target that also records where the host name lies in the request line; both are -1 until
 * set.
 */
package com.dalvinia.net.http.filter;

class DeProxifyHostHeaderTarget extends FilterTarget
{
	public DeProxifyHostHeaderTarget()
	{
	}
	
	//-----------------------------------------------------------------------------------------------
	public int _host_start=-1;
	public int _host_length=-1;
}
