package com.dalvinia.net.http.parsing;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.RequestLine;

/**
 * Parses an HTTP 1.1 request.
 */
public class Http11RequestParser extends Http11MessageParser 
    implements HttpRequestParser
{
/*************************************************************************************************
* 
*  P U B L I C   A P I
* 
***************************************************************************/

    @Override
    public void reset()
    {
        super.reset();
        if (_request != null)
        {
            _request.clear(true);
        }
    }

    /**
     * Initializes this object to read from a particular request line.
     * @param request_line The request line
     */
    public void init(RequestLine request_line)
    {
        // Parser state left over from an earlier message is logged only once per process, because
        // the static flag then suppresses further reports.
        if (!_debug_supress_errors && 
            (_message_complete ||
            _header_parser.peekMap().getNumberHeaders() > 0 ||
            _header_parser.isHeaderComplete()))
        {
            Debug.log.out("Http11RequestParser.init(RL) - called without prior call to reset()",
                new IllegalStateException());
            _debug_supress_errors = true;
        }
        // The parse state is reset without clearing the request fully; an earlier request is
        // cleared through clear(false) and replaced with one for the new request line.
        super.reset();
        if (_request == null)
        {
            _request = new HttpRequest(request_line);
        }
        else
        {
            _request.clear(false);
            _request = new HttpRequest(request_line);
        }
    }

    /**
     * Initializes this object to read from a particular request line, passing on a byte
     * that was read after the request line.
     * @param request_line The request line
     * @param init_byte The byte following the request line
     */
    public void init(RequestLine request_line, byte init_byte)
    {
        init(request_line);
        init(init_byte);
    }

    @Override
    public HttpMessage getMessage()
    {
        return _request;
    }

    /**
     * Set the RequestLine of the parsed request. A call to this method causes a reset of the 
     * parse, so this method should be called before the request line is fully parsed.
     * @param request_line The request line.
     */
    public void setRequestLine(RequestLine request_line)
    {
        // The full reset clears the old request before it is replaced with a new object.
        reset();
        _request = new HttpRequest(request_line);
    }

    @Override
    public HttpRequest getRequestCopy() 
    {
        try
        {
            return (HttpRequest)_request.clone();
        }
        catch (CloneNotSupportedException cnse)
        {
            // should not happen
            Debug.log.out("Http11RequestParser.getRequestCopy()", cnse);
        }
        // Null is returned only when cloning fails.
        return null;
    }

    @Override
    public HttpRequest peekRequest() 
    {
        return _request;
    }
    
/****************************************************************************
* 
*  V A R I A B L E S
* 
****************************************************************************/

    /** 
     * The request being parsed.
     */
    private HttpRequest _request = null;
    
    public static boolean _debug_supress_errors = false;
}
