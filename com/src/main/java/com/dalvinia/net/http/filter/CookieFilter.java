/*
 * Rewrites the whole Cookie request header from the user's cookie jar. mapFilter records the
 * header's full range, its name-and-separator prefix and the bytes that follow the value.
 * resolveFilter then lets the jar write a fresh header from that prefix, the request's host, its
 * de-proxied URL and the secure flag. The original header bytes are replaced by the jar's output.
 * The bytes after the value are appended back only when the jar reports that it wrote a header. A
 * request with no Cookie header gets no target, so this filter changes nothing there.
 */
package com.dalvinia.net.http.filter;

import com.aldelix.param.DataSet;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSetMap;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.net.http.UserState;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.Serializable;

public class CookieFilter extends BaseFilter implements Serializable
{
	public CookieFilter()
	{}

	//-----------------------------------------------------------------------------------------------
	public FilterTarget mapFilter(HttpMessage inMessage) 
	{
		HeaderSetMap header_map=inMessage.getHeaders().getMap();
		final int COOKIE_HEADER_NUMBER=header_map.findHeaderIndex(HeaderID.COOKIE);
		if (COOKIE_HEADER_NUMBER==-1) return null;
		CookieFilterTarget target=new CookieFilterTarget();
		// Example: a header starting at 0 with length 13, its value at 8 with length 3, gives a
		// target of 0 to 13 and a prefix length of 8. The postfix then starts at 11 with length 2,
		// which is everything after the value up to the header's end.
		target._offset=header_map.getHeaderStartIndex(COOKIE_HEADER_NUMBER);
		target._length=header_map.getHeaderLength(COOKIE_HEADER_NUMBER);
		target._prefix_start=header_map.getHeaderNameIndex(COOKIE_HEADER_NUMBER); 
		target._prefix_length=(header_map.getHeaderValueIndex(COOKIE_HEADER_NUMBER)-
		header_map.getHeaderStartIndex(COOKIE_HEADER_NUMBER));
		target._postfix_start=(header_map.getHeaderValueIndex(COOKIE_HEADER_NUMBER)+
		header_map.getHeaderValueLength(COOKIE_HEADER_NUMBER));
		target._postfix_length=(header_map.getHeaderStartIndex(COOKIE_HEADER_NUMBER)+
		header_map.getHeaderLength(COOKIE_HEADER_NUMBER))-target._postfix_start;
		target._filter=this;
		return target;
	}

	//-----------------------------------------------------------------------------------------------
	public byte[] resolveFilter(HttpMessage inMessage,UserState inUserState,NetworkContext inNetworkContext,FilterMap inMap,
	FilterDataBuffer inBufferSet, FilterTarget inTarget)
	{
		ByteArrayBuffer buffer=new ByteArrayBuffer();
		// The cast relies on mapFilter of this class having produced the target.
		CookieFilterTarget t=(CookieFilterTarget) inTarget;
		
		boolean cookies_written=inUserState.getCookieJar().writeCookieHeader(
		buffer,
		inMessage.getHeaders().peekBytes(),
		t._prefix_start,
		t._prefix_length,
		inMessage.getHeaders().getHost(),
		((RequestLine)inMessage.getStartLine()).getDeproxifiedUrlString(),
		isSecure()
		);

		// keep the original line ending only when a cookie header was written
		if (cookies_written && t._postfix_length>0)
		{
			buffer.addBytes(
			inMessage.getHeaders().peekBytes(),
			t._postfix_start,
			t._postfix_length);
		}
		
		// A copy is returned, so later use of the buffer does not affect the stored replacement.
		byte[] data=buffer.getByteArrayCopy();
		if (_debug_show_filtration)
			Debug.log.out("CookieFilter.resolveFilter() - writing cookies: "+new String(data));
		return data;
	}

	//-----------------------------------------------------------------------------------------------
	protected boolean isSecure()
	{
		return false;
	}

	//-----------------------------------------------------------------------------------------------
	public CharSequence getDescription() 
	{
		return TextFactory.getText("CookieFilter.description");
	}

	//-----------------------------------------------------------------------------------------------
	public boolean isUsing(DataSet inDataSet)
	{
		return false;
	}

	//-----------------------------------------------------------------------------------------------
	public int getPriority()
	{
		return 50;
	}

	//-----------------------------------------------------------------------------------------------
	public int getMessageSegment()
	{
		return SEGMENT_HEADER; // headers
	}

	//-----------------------------------------------------------------------------------------------
	public String toString()
	{
		return "CookieFilter";
	}

	//-----------------------------------------------------------------------------------------------
	static final long serialVersionUID=-1182199025081736582L;
}
