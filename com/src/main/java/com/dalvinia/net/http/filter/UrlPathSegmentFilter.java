/*
 * Replaces one whole URL path segment of a request line with a constant, a user-state variable, a
 * cookie value or a dataset parameter. mapFilter locates the segment by index in the parsed URL;
 * resolveFilter produces the URL-encoded replacement, checking constant, variable, cookie, then
 * parameter. Each constructor sets one source, and setVariableName and setParamID switch between
 * variable and parameter.
 */
package com.dalvinia.net.http.filter;

import com.aldelix.param.OutOfDataError;
import com.aldelix.param.ParamID;
import com.aldelix.util.TextFactory;
import com.aldelix.util.URLEncoder;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource.BaseVUDataSource;

import java.io.Serializable;

/**
* Parameterize one URL path segment.
*/
public class UrlPathSegmentFilter
    extends BaseFilter
    implements Serializable
{
    /**
    * Create a new Filter to parameterize a specific part of the url, in this
    * case the value retrieved from the named userstate variable.
    */
    public UrlPathSegmentFilter( int target_path_segment_index,
                                 String variable,
                                 int priority )
    {
        _segment = target_path_segment_index;
        _variable_name = variable;
        _priority = priority;
    }

    /**
     * The argument order differs from the variable constructor so the constant and variable forms,
     * both taking a String, stay distinct.
     */
    public UrlPathSegmentFilter( int target_path_segment_index,
                                 int priority,
                                 String constant_value )
    {
        _segment = target_path_segment_index;
        // The constant is stored as bytes in the platform default charset and encoded on each
        // resolve.
        _constant = constant_value.getBytes();
        _priority = priority;
    }

    /**
    * Create a new Filter to parameterize a specific part of the url, in this
    * case the value retrieved from the designated ParamID.
    */
    public UrlPathSegmentFilter( int target_path_segment_index,
                                 ParamID id,
                                 int priority )
    {
        _segment = target_path_segment_index;
        _param_id = id;
        _priority = priority;
    }

    /**
     * Create a new filter to get the value from a cookie.
     */
    public UrlPathSegmentFilter( int target_path_segment_index,
                                 byte[] cookieName,
                                 int priority )
    {
        _segment = target_path_segment_index;
        _cookie_name = cookieName;
        _priority = priority;
    }
    
    @Override
    public FilterTarget mapFilter( HttpMessage msg )
    {
        FilterTarget target = new FilterTarget();
        target._filter = this;
        HttpUrl url = ((HttpRequest)msg).getRequestLine().getUrl();
        // The whole segment at _segment is covered, so the value replaces the segment text.
        target._offset = url.getPathSegmentStart(_segment);
        target._length = url.getPathSegmentLength(_segment);
        return target;
    }

    @Override
    public byte[] resolveFilter( HttpMessage msg,
                                 UserState user,
                                 NetworkContext network_context,
                                 FilterMap filter_map,
                                 FilterDataBuffer filter_data_buffer,
                                 FilterTarget filter_target )
        throws OutOfDataError
    {
        // Constant and cookie values go through URLEncoder.encode, while variables and parameters
        // use the user state's own encoded getters.
        if ( _constant != null )
        {
            return URLEncoder.encode(_constant);
        }
        else if ( _variable_name != null )
        {
            return user.getEncodedVariable(_variable_name);
        }
        else if ( _cookie_name != null )
        {
            return URLEncoder.encode(user.getCookieJar().peekValue(_cookie_name));
        }
        else
        {
            // Reached when no constant, variable or cookie is set, so _param_id is the source
            // here.
            return user.getParameterProvider().getEncodedValue(_param_id);
        }
    }

    @Override
    protected URLEncoder getResultUrlEncoding()
    {
        // Results are declared as path-segment encoded.
        return URLEncoder.PATH_SEGMENT_ENCODER;
    }

    @Override
    public CharSequence getDescription()
    {
        CharSequence source = BaseVUDataSource.suggestDataFieldDescriptionFor(this,true);
        // Without a suggested data field description the text shows the constant in single quotes.
        if (source!=null)
        {
            return TextFactory.getText("UrlPathSegmentFilter.description",
                                       new Object[]{_segment,source});
        }
        else
        {
            return TextFactory.getText("UrlPathSegmentFilter.description",
                                       new Object[]{_segment,"'"+new String(_constant)+"'" });
        }
    }

    public String getVariableName()
    {
        return _variable_name;
    }

    public void setVariableName( String name )
    {
        // Switching to a variable clears the ParamID; a constant or cookie, if set, still takes
        // precedence in resolveFilter.
        _variable_name = name;
        _param_id = null;
    }

    @Override
    public ParamID getParamID()
    {
        return _param_id;
    }

    public void setParamID( ParamID id )
    {
        // Clears the variable so the parameter is used unless a constant or cookie is set.
        _param_id = id;
        _variable_name = null;
    }

    public byte[] getConstant()
    {
        return _constant;
    }

    public byte[] getCookieName()
    {
        return _cookie_name;
    }
    
    public int getPathSegment()
    {
        return _segment;
    }

    @Override
    public int getPriority()
    {
        return _priority;
    }

    @Override
    public int getMessageSegment()
    {
        return SEGMENT_START_LINE;
    }

    //=====================================================================
    protected int _segment = 0;
    private byte[] _constant = null;
    private String _variable_name = null;
    private byte[] _cookie_name = null;
    private ParamID _param_id = null;
    private int _priority = 0;
    static final long serialVersionUID = 7408553299785134858L;
}
