/*
 * Rewrites the name of one query parameter in an HTTP request URL and leaves its value alone.
 * mapFilter returns a span that starts at the parameter's first byte and is as long as its name.
 * resolveFilter returns the replacement from a user state variable when one is named, or else from
 * the parameter provider. The result is encoded as a query parameter component, and setting either
 * source through its setter clears the other.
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
 * Allows query parameter names in the request URI  to be dynamically replaced with other values.
 * 
 * For example, in the URI:
 * http://media.site.example/images/searchnav.png?xyzconfig=12345
 * 
 * At execution time, the text xyzconfig could be changed to "phase" or "valueOverride" or "pageId", etc.
 * 
 * @see UrlQueryParameterFilter
 *
 */
public class UrlQueryParameterNameFilter extends BaseFilter implements Serializable
{
	/**
	 * Sets the user state variable as the source; _param_id stays null.
	 */
	public UrlQueryParameterNameFilter(int parameter, String variableName, int priority)
	{
		_parameter = parameter;
		_priority = priority;
		_variable_name = variableName;
	}

	/**
	 * Sets the parameter provider ID as the source; _variable_name stays null.
	 */
	public UrlQueryParameterNameFilter(int parameter, ParamID paramId, int priority)
	{
		_parameter = parameter;
		_priority = priority;
		_param_id = paramId;
	}

	public FilterTarget mapFilter( HttpMessage message )
	{
		FilterTarget target = new FilterTarget();
		target._filter = this;
		RequestLine requestLine = ((HttpRequest)message).getRequestLine();
		HttpUrl httpUrl = requestLine.getUrl();

		// A parameter starts with its name, so the parameter start is also the name start. For
		// "xyzconfig=12345" the span covers the 9 bytes of "xyzconfig" and never the '=' or the
		// value.
		target._offset = httpUrl.getQueryParameterStart( _parameter );
		target._length = httpUrl.getQueryParameterNameLength( _parameter );

		return target;
	}

	public byte[] resolveFilter( HttpMessage message, UserState userData, NetworkContext networkContext, FilterMap filterMap, FilterDataBuffer filterData, FilterTarget target ) throws OutOfDataError
	{
		byte[] resolved_value;
		// Same source order as UrlQueryParameterFilter: the variable name comes first, and the
		// provider ID is used only when no name is set.
		if (_variable_name != null)
			resolved_value = userData.getEncodedVariable(_variable_name);
		else
			resolved_value = userData.getParameterProvider().getEncodedValue(_param_id);
		if ( _debug_show_filtration )
		{
			// The current name is read back from the request line so the log shows what is being
			// replaced.
			Debug.log.out( "UrlQueryParameterNameFilter.resolveFilter(): replacing URL parameter name " +
							((HttpRequest)message).getRequestLine().getUrl().getQueryParameterName( _parameter ) + 
							"(#" + _parameter + ") with " + new String( resolved_value ) + "\n  in: " + message.getStartLine() );
		}
		return resolved_value;
	}

	protected URLEncoder getResultUrlEncoding()
	{
		return URLEncoder.URI_QUERY_PARAMETER_COMPONENT;
	}

	public CharSequence getDescription()
	{
		return TextFactory.getText( "UrlQueryParameterNameFilter.description",
					new Object[] { Integer.valueOf( _parameter ), BaseVUDataSource.suggestDataFieldDescriptionFor( this, true ) } );
	}

	public int getParameterIndex()
	{
		return _parameter;
	}

	public String getVariableName()
	{
		return _variable_name;
	}

	public void setVariableName(String variableName)
	{
		_variable_name = variableName;
		// Clears the ID so that resolveFilter reads only the variable.
		_param_id = null;
	}
	
	public ParamID getParamID()
	{
		return _param_id;
	}
	
	public void setParamID(ParamID paramId)
	{
		_param_id = paramId;
		// Clears the variable name, because resolveFilter would otherwise still prefer it over
		// this ID.
		_variable_name = null;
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
		StringBuffer sb = new StringBuffer( 80 );
		if ( _tag != null )
		{
			sb.append( '[' );
			sb.append( _tag );
			sb.append( "] " );
		}
		sb.append( "Filter Query parameter value " );
		sb.append( _parameter );
		if (_variable_name != null)
		{
			sb.append(" from user state variable ");
			sb.append(_variable_name);
		}
		else
		{
			sb.append(" from parameter provider id=");
			sb.append(_param_id);
		}
		return sb.toString();
	}

	private int _parameter = -1;
	private String _variable_name = null;
	private ParamID _param_id = null;
	private int _priority = 0;
	static final long serialVersionUID = -5684113162568693288L;
}
