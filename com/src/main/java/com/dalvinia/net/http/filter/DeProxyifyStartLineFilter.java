/*
 * Removes the scheme and host from an absolute URL in a request line, leaving the path. mapFilter
 * targets the bytes from the URL start through the end of the host, and resolveFilter replaces
 * them with an empty array. For a URL starting at 4 with an addition length of 11, bytes 4 to 14
 * are dropped. A request without an http or https absolute URL gets no target.
 */
package com.dalvinia.net.http.filter;

import com.aldelix.param.DataSet;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.net.http.UserState;

import java.io.Serializable;

public class DeProxyifyStartLineFilter extends DeProxifyFilterBase implements Serializable
{
	//-----------------------------------------------------------------------------------------------
	public DeProxyifyStartLineFilter(int inPriority)
	{
		_priority=inPriority;
	}
	
	//-----------------------------------------------------------------------------------------------
	public FilterTarget mapFilter(HttpMessage inMessage) 
	{
		FilterTarget map=new FilterTarget();
		map._filter=this;
		// The cast limits this filter to requests.
		RequestLine request_line=((HttpRequest)inMessage).getRequestLine();
		byte[] start_line=request_line.peekBytes();
		int start_url_index=ByteArrayUtils.findChar((byte)' ',start_line,0,start_line.length-1);
		if (start_url_index==-1) 
		{
			Debug.log.out("DeProxyifyStartLineFilter.mapFilter() - unable to locate 1st space in start-line");
			return null;
		}
		start_url_index+=1;
		
		// Determine and record filter start index and length
		int host_name_amount=getProxyAdditionLength(request_line,start_url_index);
		// A zero length means the URL is relative or could not be parsed, and returning null then
		// leaves the start line unchanged.
		if (host_name_amount>0)
		{
			map._offset=start_url_index;
			map._length=host_name_amount;
		}
		else
			return null;
					
		return map;
	}

	//-----------------------------------------------------------------------------------------------
	public byte[] resolveFilter(HttpMessage inMessage,UserState inUserState,NetworkContext inNetworkContext,
	FilterMap inMap, FilterDataBuffer inBufferSet, FilterTarget inTarget)
	{
		return EMPTY_DATA;
	}

	//-----------------------------------------------------------------------------------------------
	public boolean isUsing(DataSet inDataSet)
	{
		return false;
	}

	//-----------------------------------------------------------------------------------------------
	public int getPriority()
	{
		return _priority;
	}
	
	//-----------------------------------------------------------------------------------------------
	public int getMessageSegment()
	{
		return SEGMENT_START_LINE; // start line
	}

	//-----------------------------------------------------------------------------------------------
	public CharSequence getDescription()
	{
		return TextFactory.getText("DeProxifyStartLineFilter.description");
	}
	
	//-----------------------------------------------------------------------------------------------
	private int _priority;
	/**
	 * A single zero-length array shared by every instance and every call.
	 */
	private static final byte[] EMPTY_DATA=new byte[0];

	//-----------------------------------------------------------------------------------------------
	static final long serialVersionUID=3779862523380251181L;
}
