/*
 * Replaces a fixed byte range of a message body with a value from the user state. The value comes
 * from a named variable, or from the encoded value of a parameter. The range is set at
 * construction, so mapFilter gives the same offset and length for every message, and resolveFilter
 * supplies the replacement bytes. The source depends only on whether a variable name is set.
 * setParamID clears the name to switch to the parameter, and getResultUrlEncoding follows the same
 * choice.
 */
package com.dalvinia.net.http.filter;

import com.aldelix.param.OutOfDataError;
import com.aldelix.param.ParamID;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.aldelix.util.URLEncoder;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource.BaseVUDataSource;

import java.io.Serializable;

public class ContentFilter extends BaseFilter implements Serializable
{
	//-----------------------------------------------------------------------------------------------
	public ContentFilter(int inOffset,int inLength,String inVariableName,int inPriority)
	{
		_offset=inOffset;
		_length=inLength;
		_variable_name=inVariableName;
		_priority=inPriority;
	}

	//-----------------------------------------------------------------------------------------------
	public ContentFilter(int inOffset,int inLength,ParamID inParamID,int inPriority)
	{
		_offset=inOffset;
		_length=inLength;
		_param_id=inParamID;
		_priority=inPriority;
	}

	//-----------------------------------------------------------------------------------------------
	public FilterTarget mapFilter(HttpMessage inMessage) 
	{
		// The message is not inspected, and the target is the body range fixed at construction.
		// FilterMap rejects it when offset plus length runs past this message's body length.
		FilterTarget map=new FilterTarget();
		map._filter=this;
		map._offset=_offset;
		map._length=_length;
		return map;
	}

	//-----------------------------------------------------------------------------------------------
	public byte[] resolveFilter(
	HttpMessage inMessage,
	UserState inUserState,
	NetworkContext inNetworkContext,
	FilterMap inMap,
	FilterDataBuffer inBufferSet,
	FilterTarget inTarget
	) throws OutOfDataError
	{
		byte[] val=null;
		if (_variable_name!=null)
			val=inUserState.getVariable(_variable_name);
		else
			val=inUserState.getParameterProvider().getEncodedValue(_param_id);
		
		// The bytes at the target range are decoded with the default charset for logging only; the
		// message is not changed here.
		if (_debug_show_filtration)
		{
			String current=new String(inMessage.getBody().peekBytes(),_offset,_length);
			Debug.log.out("ContentFilter.resolveFilter(): replace '"+current+"' with '"+new String(val)+"'");
		}
		return val;
	}

	//-----------------------------------------------------------------------------------------------
	public CharSequence getDescription() 
	{
		return TextFactory.getText("ContentFilter.description",
		new Object[] {BaseVUDataSource.suggestDataFieldDescriptionFor(this,_variable_name==null)});
	}

	//-----------------------------------------------------------------------------------------------
	protected URLEncoder getResultUrlEncoding()
	{
		// Parameter values get form URL encoding and variable values none (null), matching the
		// source chosen in resolveFilter.
		if (_variable_name==null) 
			return URLEncoder.FORM_URL_ENCODER;
		else
			return null;
	}

	//-----------------------------------------------------------------------------------------------
	public ParamID getParamID()
	{
		return _param_id;
	}

	//-----------------------------------------------------------------------------------------------
	public void setParamID(ParamID inParamID)
	{
		// Clearing the name is what makes the new parameter take effect, since resolveFilter and
		// getResultUrlEncoding test the name first.
		_param_id=inParamID;
		_variable_name=null;
	}

	//-----------------------------------------------------------------------------------------------
	public String getVariableName()
	{
		return _variable_name;
	}
	
	//-----------------------------------------------------------------------------------------------
	public int getPriority()
	{
		return _priority;
	}
	
	//-----------------------------------------------------------------------------------------------
	public int getMessageSegment()
	{
		return SEGMENT_BODY; // body
	}
		
	//-----------------------------------------------------------------------------------------------
	private int _offset=-1;
	private int _length=-1;
	private String _variable_name=null;
	private ParamID _param_id=null;
	private int _priority=0;

	//-----------------------------------------------------------------------------------------------
	static final long serialVersionUID=-5146541410590179879L;
}
