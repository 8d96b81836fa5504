/*
 * Replaces the Host header's value with the host name taken from the absolute URL in the request
 * line. mapFilter targets the header value and also records the host's position in the request
 * line. resolveFilter copies those request-line bytes as the new value. A request whose URL has no
 * http or https scheme, or no slash after the host, gets no target.
 */
package com.dalvinia.net.http.filter;

import com.aldelix.param.DataSet;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSetMap;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.net.http.UserState;

import java.io.Serializable;

public class DeProxyifyHostHeaderFilter extends DeProxifyFilterBase implements Serializable
{
	//-----------------------------------------------------------------------------------------------
	public DeProxyifyHostHeaderFilter(int inPriority)
	{
		_priority=inPriority;
	}
	
	//-----------------------------------------------------------------------------------------------
	public FilterTarget mapFilter(HttpMessage inMessage) 
	{
		HeaderSetMap header_map=inMessage.getHeaders().getMap();
		DeProxifyHostHeaderTarget map=new DeProxifyHostHeaderTarget();
		
		int target_header=inMessage.getHeaders().findHeaderByID(HeaderID.HOST);
		map._offset=header_map.getHeaderValueIndex(target_header);
		map._length=header_map.getHeaderValueLength(target_header);
		map._filter=this;
		// The cast limits this filter to requests; any other message type throws
		// ClassCastException.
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
		map._host_start=getProxyHostStart(request_line,start_url_index);
		if (map._host_start<0) return null;
		map._host_length=getProxyHostLength(request_line,map._host_start);
		
		if (map._host_start<0 || map._host_length<0) return null;
		
		return map;
	}

	//-----------------------------------------------------------------------------------------------
	public byte[] resolveFilter(HttpMessage inMessage,UserState inUserState,NetworkContext inNetworkContext,
	FilterMap inMap, FilterDataBuffer inBufferSet, FilterTarget inTarget)
	{
		// Reads the request line of the message being resolved at the positions recorded during
		// mapping, so those bytes must match what mapFilter saw. Example: host start 11 and length
		// 4 copy those four bytes.
		DeProxifyHostHeaderTarget t=(DeProxifyHostHeaderTarget) inTarget;
		return ByteArrayUtils.copy(inMessage.getStartLine().peekBytes(),t._host_start,t._host_length);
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
		return SEGMENT_HEADER; // headers
	}

	//-----------------------------------------------------------------------------------------------
	public CharSequence getDescription()
	{
		return TextFactory.getText("DeProxifyHostHeaderFilter.description");
	}
	
	//-----------------------------------------------------------------------------------------------
	private int _priority;

	//-----------------------------------------------------------------------------------------------
	static final long serialVersionUID=3779862523380251181L;
}
