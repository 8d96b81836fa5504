/*
 * Rewrites the Content-Length header value so it matches the body after body filters have replaced
 * their ranges. mapFilter targets only the header's value bytes and gives no target when the
 * header is absent. resolveFilter starts from the body's original length and, for each body target
 * in the FilterMap, takes away its length. It then adds the replacement stored for that target at
 * the same index in the FilterDataBuffer. Body replacements must therefore be stored before this
 * filter resolves.
 */
package com.dalvinia.net.http.filter;

import com.aldelix.param.DataSet;
import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSetMap;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.UserState;

import java.io.Serializable;

public class DynamicContentLengthFilter extends BaseFilter implements Serializable
{
	public DynamicContentLengthFilter()
	{
	}
	
	//-----------------------------------------------------------------------------------------------
	public FilterTarget mapFilter(HttpMessage inMessage) 
	{
		HeaderSetMap header_map=inMessage.getHeaders().getMap();
		final int CONTENT_LENGTH_HEADER_NUMBER=header_map.findHeaderIndex(HeaderID.CONTENT_LENGTH);
		if (CONTENT_LENGTH_HEADER_NUMBER==-1) return null;
		FilterTarget target=new FilterTarget();
		target._offset=header_map.getHeaderValueIndex(CONTENT_LENGTH_HEADER_NUMBER);
		target._length=header_map.getHeaderValueLength(CONTENT_LENGTH_HEADER_NUMBER); 
		target._filter=this;
		return target;
	}

	//-----------------------------------------------------------------------------------------------
	public byte[] resolveFilter(HttpMessage inMessage,UserState inUserState,NetworkContext inNetworkContext,FilterMap inMap,
	FilterDataBuffer inBufferSet, FilterTarget inTarget) throws OutOfDataError
	{
		// The new value can have a different digit count than the old one, for example 99 to 103.
		// Because the target spans only the value, the header name and line ending stay in place.
		return Integer.toString(calculateContentLength(inMessage,inMap,inBufferSet)).getBytes();
	}

	//-----------------------------------------------------------------------------------------------
	public boolean isUsing(DataSet inDataSet)
	{
		return false;
	}

	//-----------------------------------------------------------------------------------------------
	private int calculateContentLength(HttpMessage inMessage,FilterMap inMap,FilterDataBuffer inFDB)
	{
		int content_length=inMessage.getBody().getLength();
		// The result is the original length minus each replaced range plus the replacement length.
		// For example, 100 - 5 + 8 gives 103. With no body targets the original length is kept.
		// This assumes every replacement has been stored.
		FilterTarget[] body_targets=inMap.getFilterTargets(SEGMENT_BODY);
		// Target i of the map and slot i of the buffer's body segment refer to the same
		// replacement; a null body array means no body targets.
		for(int i=0;body_targets!=null && i<body_targets.length;i++)
		{
			content_length-=body_targets[i]._length;
			content_length+=inFDB.getData(SEGMENT_BODY,i).length;
		}
		return content_length;
	}
	
	//-----------------------------------------------------------------------------------------------
	public CharSequence getDescription() 
	{
		return TextFactory.getText("DynamicContentLengthFilter.description");
	}

	//-----------------------------------------------------------------------------------------------
	public int getPriority()
	{
		return 90;
	}

	//-----------------------------------------------------------------------------------------------
	public int getMessageSegment()
	{
		return SEGMENT_HEADER; // headers
	}

	//-----------------------------------------------------------------------------------------------
	public String toString()
	{
		return "DynamicContentLengthFilter";
	}
	
	//-----------------------------------------------------------------------------------------------
	static final long serialVersionUID=-3543314353285295713L;
}
