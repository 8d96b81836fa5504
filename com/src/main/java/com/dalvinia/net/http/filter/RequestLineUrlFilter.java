/*
 * Replaces the first occurrence of a fixed byte pattern in a request's start line with a value
 * taken from a user-state variable, a cookie or a dataset parameter. mapFilter finds the pattern
 * and yields a target over it; resolveFilter fetches the configured value and URL-encodes it with
 * getResultUrlEncoding, which defaults to query-parameter component encoding. Each constructor
 * sets one source, setVariableName and setParamID switch between variable and parameter, and
 * resolveFilter checks variable, then cookie, then parameter.
 */
package com.dalvinia.net.http.filter;

import com.aldelix.param.DataSet;
import com.aldelix.param.MissingCookieError;
import com.aldelix.param.OutOfDataError;
import com.aldelix.param.ParamID;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.aldelix.util.URLEncoder;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource.BaseVUDataSource;

import java.io.Serializable;

public class RequestLineUrlFilter
    extends BaseFilter
    implements Serializable
{
    /**
    * Create a new Filter to parameterize a specific part of the url, where
    * that part is not in the path segments.  The data source is a user
    * variable.
    */
    public RequestLineUrlFilter( byte[] target,
                                 String variable,
                                 int priority )
    {
        _target = target;
        _variable_name = variable;
        _priority = priority;
    }

    /**
     * Cookie-sourced filter; the cookie name is matched as bytes against the user's cookie jar.
     */
    public RequestLineUrlFilter( byte[] target,
                                 byte[] cookie,
                                 int priority )
    {
        _target = target;
        _cookie_name = cookie;
        _priority = priority;
    }

    /**
    * Create a new Filter to parameterize a specific part of the url, where
    * that part is not in the path segments.
    */
    public RequestLineUrlFilter( String target, ParamID id, int priority )
    {
        // The target string becomes bytes with the platform default charset before matching.
        _target = target.getBytes();
        _param_id = id;
        _priority = priority;
    }

    @Override
    public FilterTarget mapFilter( HttpMessage msg )
    {
        RequestLine reqline = ((HttpRequest)msg).getRequestLine();
        // The search spans the whole request line including its terminators, and only the first
        // match is used; "abc" in "GET /x?id=abc HTTP/1.1" maps to offset 10, length 3.
        int idx =
            ByteArrayUtils.findSubarray(reqline.peekBytes(),
                                        0,  // offset
                                        reqline.getLengthWithLineTerminators(),
                                        _target);
        if ( idx >= 0 )
        {
            FilterTarget target = new FilterTarget();
            target._filter = this;
            target._offset = idx;
            target._length = _target.length;
            if ( _debug_show_mapping )
            {
                Debug.log.out("RequestLineUrlFilter.mapFilter() - resolved to replace '"+
                              new String(reqline.peekBytes(),target._offset,target._length)+
                              "' in '"+reqline.toString()+"'");
            }
            return target;
        }
        // No match means this filter leaves the message untouched.
        return null;
    }

    @Override
    public byte[] resolveFilter( HttpMessage source_http_message,
                                 UserState user_state,
                                 NetworkContext network_context,
                                 FilterMap filter_map,
                                 FilterDataBuffer filter_data_buffer,
                                 FilterTarget target )
        throws OutOfDataError
    {
        URLEncoder encoder = getResultUrlEncoding();
        byte[] data = null;
        // Source precedence is variable, then cookie, then parameter, so a cookie name survives
        // setParamID and still wins over the parameter.
        if ( _variable_name != null )
        {
            data = encoder.toEncodedForm(
                user_state.getVariable(_variable_name));
        }
        else if (_cookie_name != null)
        {
            try
            {
                data = encoder.toEncodedForm(
                  user_state.getCookieJar().peekValue(_cookie_name));
            }
            catch (NullPointerException e)
            {
                // Any null pointer during the cookie lookup or its encoding is reported as a
                // missing cookie named by the cookie bytes.
                throw new MissingCookieError(new String(_cookie_name));
            }
        }
        else
        {
            data = encoder.toEncodedForm(
                user_state.getParameterProvider().getByteValue(_param_id));
        }
        if ( _debug_show_filtration )
        {
            Debug.log.out("RequestLineUrlFilter.resolveFilter() - replacing source with '"+
                          new String(data)+"'");
        }
        return data;
    }

    @Override
    public URLEncoder getResultUrlEncoding()
    {
        URLEncoder ret = _encoder;
        if ( ret == null )
        {
            // With no encoder set, values are encoded as a URI query parameter component.
            ret = URLEncoder.URI_QUERY_PARAMETER_COMPONENT;
        }
        return ret;
    }

    @Override
    public CharSequence getDescription()
    {
        // Falls back to a cookie description when no data field description is suggested for this
        // filter.
        CharSequence source = BaseVUDataSource.suggestDataFieldDescriptionFor(this,true); 
        if (source==null)
        {
            source = TextFactory.getText("Cookie_X_value",new Object[]{new String(_cookie_name)});
        }
        return TextFactory.getText("RequestLineUrlFilter.description",
                                   new Object[]{new String(_target),source});
    }

    public String getVariableName()
    {
        return _variable_name;
    }

    public void setVariableName( String name )
    {
        // Switching to a variable clears the ParamID, so the two sources never both stay set
        // through these setters.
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
        // Clears the variable so resolveFilter no longer takes its first branch.
        _param_id = id;
        _variable_name = null;
    }

    public byte[] getCookieName()
    {
        return _cookie_name;
    }

    @Override
    public boolean isUsing( DataSet data_set )
    {
        // Only a dataset parameter ties this filter to a data set; variable and cookie sources
        // report false.
        return (_param_id != null && _param_id.usesDataSet(data_set));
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

    public byte[] getTarget()
    {
        return _target;
    }

    public void setUrlEncoder( URLEncoder encoder )
    {
        _encoder = encoder;
    }

    public String toString()
    {
        return "RequestLineUrlFilter" + getSuperString();
    }

    public String getSuperString()
    {
        // The text checks variable, parameter, then cookie, which differs from the precedence used
        // in resolveFilter.
        if ( _variable_name != null )
        {
            return ", replace '"+new String(_target)+"' with userstate variable "+_variable_name+super.toString();
        }
        else if ( _param_id != null )
        {
            return ", replace '"+new String(_target)+"' with dataset parameter "+_param_id+super.toString();
        }
        else if ( _cookie_name != null )
        {
            return ", replace '"+new String(_target)+"' with cookie "+ new String(_cookie_name)+super.toString();
        }
        else
        {
            return ", unknown configuration"+super.toString();
        }
    }

    //=====================================================================
    private byte[] _target = null;
    private String _variable_name = null;
    private ParamID _param_id = null;
    private int _priority = 0;
    private URLEncoder _encoder = null;
    /**
     * Set only by the cookie constructor; no setter changes it.
     */
    private byte[] _cookie_name = null;
    static final long serialVersionUID = 2095255057297876142L;
}
