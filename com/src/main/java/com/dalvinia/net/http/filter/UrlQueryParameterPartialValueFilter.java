/*
 * Replaces only the first occurrence of a fixed byte sequence inside one query parameter value
 * with the bytes of a user state variable. mapFilter first takes the whole value span, then
 * searches it for the replace content and narrows the target to the match. If nothing matches it
 * returns null, and the filter does not apply to that request. All fields are final and set once
 * by the constructor, so unlike the sibling filters the source cannot be changed later.
 */
package com.dalvinia.net.http.filter;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.aldelix.util.URLEncoder;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource.BaseVUDataSource;

import java.io.Serializable;

/**
 * Replaces only a segment of a query parameter value: the first occurrence of the
 * replace content within the value is replaced with the value of a user state variable.
 * If the replace content is not found in the value, the filter does not apply.
 */
public class UrlQueryParameterPartialValueFilter extends BaseFilter implements Serializable
{

	public UrlQueryParameterPartialValueFilter(int parameter, String variableName, byte[] replaceContent, int priority)
	{
		_parameter = parameter;
		_variable_name = variableName;
		_replace_content = replaceContent;
		_priority = priority;
	}

	public FilterTarget mapFilter( HttpMessage httpMessage )
	{
		FilterTarget target = new FilterTarget();
		target._filter = this;
		RequestLine requestLine = ((HttpRequest) httpMessage).getRequestLine();
		HttpUrl httpUrl = requestLine.getUrl();

		// Starts with the full value span, which limits the search below.
		target._offset = httpUrl.getQueryParameterValueStart( _parameter );
		target._length = httpUrl.getQueryParameterValueLength( _parameter );

		// Searches the request line bytes from the value start over the value length; a negative
		// result means no match.
		int offset = ByteArrayUtils.findSubarray(requestLine.peekBytes(), target._offset, target._length, _replace_content);
		
		if (offset < 0)
		{
			return null;
		}
		
		// Keeps the target inside the value. Example: a value at offset 40 with length 10, a match
		// at 45 and 3 bytes of replace content give min(3, 10 + 40 - 45 = 5) = 3, so bytes 45 to
		// 47 are replaced.
		target._length = Math.min(_replace_content.length, target._length + target._offset - offset);
		target._offset = offset;
		
		return target;
	}

	public byte[] resolveFilter( HttpMessage message, UserState userData, NetworkContext networkContext, FilterMap filterMap, FilterDataBuffer filterData, FilterTarget target ) throws OutOfDataError
	{
		// Only a user state variable can supply the replacement here; there is no parameter
		// provider source.
		byte[] resolved_value = userData.getEncodedVariable(_variable_name);
		if ( _debug_show_filtration )
		{
			Debug.log.out( "UrlQueryParameterFilter.resolveFilter(): replacing URL parameter #" + _parameter + " with " + new String( resolved_value ) + "\n  in: " + message.getStartLine() );
		}
		return resolved_value;
	}

	protected URLEncoder getResultUrlEncoding()
	{
		return URLEncoder.URI_QUERY_PARAMETER_COMPONENT;
	}

	public CharSequence getDescription()
	{
		return TextFactory.getText( "UrlQueryParameterPartialValueFilter.description", 
					new Object[] { new String(_replace_content), Integer.valueOf( _parameter ), BaseVUDataSource.suggestDataFieldDescriptionFor( this, true ) } );
	}

	public int getParameterIndex()
	{
		return _parameter;
	}

	public String getVariableName()
	{
		return _variable_name;
	}

	public int getPriority()
	{
		return _priority;
	}

	public int getMessageSegment()
	{
		return SEGMENT_START_LINE;
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder( 80 );
		if ( _tag != null )
		{
			sb.append( '[' );
			sb.append( _tag );
			sb.append( "] " );
		}
		sb.append( "Filter Query parameter value " );
		sb.append( _parameter );
		
		sb.append( " with dynamic segment=" ).append(new String(_replace_content));
		
		sb.append(" from user state variable ");
		sb.append( _variable_name );
		
		return sb.toString();
	}

	private final int _parameter;
	private final String _variable_name;
	private final int _priority;
	/**
	 * Byte sequence searched for in the value, also shown as text in getDescription and toString.
	 */
	private final byte[] _replace_content;
	
	private static final long serialVersionUID = -1756538418862211632L;
}
