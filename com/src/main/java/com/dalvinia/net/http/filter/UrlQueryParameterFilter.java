/*
 * Rewrites one query parameter of an HTTP request URL at playback time. mapFilter locates the
 * bytes to replace in the request's start line, and resolveFilter supplies the new bytes, which
 * are then encoded as a query parameter component. For a name=value parameter only the value is
 * targeted; otherwise the whole parameter is replaced. The replacement comes from a named user
 * state variable or from a parameter provider ID, and each setter clears the other source, so the
 * two are never both set through them.
 */
package com.dalvinia.net.http.filter;

import com.aldelix.param.OutOfDataError;
import com.aldelix.param.ParamID;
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
 * Allows query parameter values in the request URI to be dynamically replaced with other values.
 * 
 * For example, in the URI:
 * http://media.site.example/images/searchnav.png?xyzconfig=12345
 * the value "12345" of the query parameter xyzconfig could be changed at execution time
 * to the value of the user state variable or parameter provider this filter is bound to.
 * If the parameter is not a name=value pair, the whole parameter is replaced.
 */
public class UrlQueryParameterFilter extends BaseFilter implements Serializable
{

	public UrlQueryParameterFilter(int parameter, String variableName, int priority)
	{
		this(parameter, priority);
		_variable_name = variableName;
	}

	public UrlQueryParameterFilter(int parameter, ParamID paramId, int priority)
	{
		this(parameter, priority);
		_param_id = paramId;
	}

	/**
	 * Shared by both public constructors, which then each set their own value source.
	 */
	private UrlQueryParameterFilter( int parameter, int priority )
	{

		_parameter = parameter;
		_priority = priority;
	}

	public FilterTarget mapFilter( HttpMessage httpMessage )
	{
		FilterTarget target = new FilterTarget();
		target._filter = this;
		RequestLine requestLine = ((HttpRequest) httpMessage).getRequestLine();
		HttpUrl httpUrl = requestLine.getUrl();

		// Picks the span: for a pair only the text after '=', otherwise the whole parameter text.
		if ( httpUrl.isQueryParameterNameValuePair( _parameter ) )
		{
			target._offset = httpUrl.getQueryParameterValueStart( _parameter );
			// Example: for "xyzconfig=12345" the parameter length is 15 and the name length is 9,
			// so 15 - 9 - 1 leaves 5, exactly the bytes of "12345".
			target._length = httpUrl.getQueryParameterLength( _parameter ) - httpUrl.getQueryParameterNameLength( _parameter ) - 1; // -1 for '='
		}
		else
		{
			target._offset = httpUrl.getQueryParameterStart( _parameter );
			target._length = httpUrl.getQueryParameterLength( _parameter );
		}

		return target;
	}

	public byte[] resolveFilter( HttpMessage message, UserState userData, NetworkContext networkContext, FilterMap filterMap, FilterDataBuffer filterData, FilterTarget target ) throws OutOfDataError
	{
		byte[] resolved_value = null;
		// A set variable name takes precedence; otherwise the parameter provider is read with
		// _param_id.
		if ( _variable_name != null )
		{
			resolved_value = userData.getEncodedVariable( _variable_name );
		}
		else
		{
			resolved_value = userData.getParameterProvider().getEncodedValue( _param_id );
		}
		if ( _debug_show_filtration )
		{
			Debug.log.out( "UrlQueryParameterFilter.resolveFilter(): replacing URL parameter #" + _parameter + " with " + new String( resolved_value ) + "\n  in: " + message.getStartLine() );
		}
		return resolved_value;
	}

	public CharSequence getDescription()
	{
		return TextFactory.getText( "UrlQueryParameterFilter.description", new Object[] { Integer.valueOf( _parameter ), BaseVUDataSource.suggestDataFieldDescriptionFor( this, true ) } );
	}

	public int getParameterIndex()
	{
		return _parameter;
	}

	public String getVariableName()
	{
		return _variable_name;
	}

	public void setVariableName( String variableName )
	{
		_variable_name = variableName;
		// Clearing the ID keeps the variable as the only source that resolveFilter reads.
		_param_id = null;
	}

	public ParamID getParamID()
	{
		return _param_id;
	}

	public void setParamID( ParamID paramId )
	{
		_param_id = paramId;
		_variable_name = null;
	}

	public int getPriority()
	{
		return _priority;
	}

	public int getMessageSegment()
	{
		// The query string lives in the request line, so the filter targets that segment.
		return SEGMENT_START_LINE;
	}

	protected URLEncoder getResultUrlEncoding()
	{
		return URLEncoder.URI_QUERY_PARAMETER_COMPONENT;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer( 80 );
		if ( _tag != null )
		{
			sb.append( '[' );
			sb.append( _tag );
			sb.append( "] " );
		}
		sb.append( "Filter Query parameter value " );
		sb.append( _parameter );
		if ( _variable_name != null )
		{
			sb.append( " from user state variable " );
			sb.append( _variable_name );
		}
		else
		{
			sb.append( " from parameter provider id=" );
			sb.append( _param_id );
		}
		return sb.toString();
	}

	/**
	 * Index of the query parameter within the URL; every constructor replaces the -1 default.
	 */
	private int _parameter = -1;
	private String _variable_name = null;
	private ParamID _param_id = null;
	private int _priority = 0;

	static final long serialVersionUID = -7200059633985574755L;
}
