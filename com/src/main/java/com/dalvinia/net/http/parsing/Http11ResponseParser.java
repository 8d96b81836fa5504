package com.dalvinia.net.http.parsing;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.StatusLine;

/**
 * Parses an HTTP 1.1 response.
 */
public class Http11ResponseParser extends Http11MessageParser 
    implements HttpResponseParser
{
/****************************************************************************
* 
*  P U B L I C   A P I
* 
****************************************************************************/

    @Override
    public void reset()
    {
        super.reset();
        if (_response != null)
        {
            _response.clear(true);
        }
        // The request context is dropped on every reset, so it must be set again for each
        // response.
        _request = null;
    }

    /**
     * Initializes this object to read from a particular status line.
     * @param status_line The status line
     */
    public void init(StatusLine status_line)
    {
        if (!_debug_supress_errors && 
            (_message_complete ||
            _header_parser.peekMap().getNumberHeaders() > 0 ||
            _header_parser.isHeaderComplete()))
        {
            Debug.log.out("Http11ResponseParser.init(SL) - called without prior call to reset()",
                new IllegalStateException());
            _debug_supress_errors = true;
        }
        // The parse state is reset without clearing the response, which init reuses through
        // clear(false).
        super.reset();
        if (_response == null)
        {
            _response = new HttpResponse(status_line);
        }
        else
        {
            _response.clear(false);
        }
    }

    /**
     * Initializes this object to read from a particular status line, passing on a byte
     * that was read after the status line.
     * @param status_line The status line
     * @param init_byte The byte following the status line
     */
    public void init(StatusLine status_line, byte init_byte)
    {
        init(status_line);
        init(init_byte);
    }

    @Override
    public HttpMessage getMessage()
    {
        return _response;
    }

    @Override
    public HttpResponse getResponseCopy()
    {
        // A cleared response counts as absent, so both the copy and the peek return null for it.
        if (_response != null && !_response.isCleared())
        {
            try 
            {
                return (HttpResponse) _response.clone();
            } 
            catch (CloneNotSupportedException cnse)
            {
                // should not happen
                Debug.log.out("Http11ResponseParser.getResponseCopy()", cnse);
            }
        }
        return null;
    }

    @Override
    public HttpResponse peekResponse() 
    {
        if (_response == null || _response.isCleared())
        {
            return null;
        }
        else
        {
            return _response;
        }
    }
    
    @Override
    public boolean isContentDecodingEnabled()
    {
        return _content_decoding;
    }
    
    public void setContentDecodingEnabled(boolean enabled)
    {
        _content_decoding = enabled;
    }
    
    @Override
    protected BodyParser getBodyParser(HttpMessage message, HttpRequest request) 
        throws ParsingException 
    {
        // The request passed in is ignored and the stored context is used instead, which may be
        // null.
        return super.getBodyParser(message, _request);
    }
    
    public void setRequestContext(HttpRequest request)
    {
        _request = request;
    }
    
/****************************************************************************
* 
*  V A R I A B L E S
* 
****************************************************************************/

    private boolean _content_decoding = false;

    /** 
     * The response being parsed.
     */
    private HttpResponse _response = null;

    /** 
     * The request the parsed response belongs to.
     */
    private HttpRequest _request = null;
    
    public static boolean _debug_supress_errors = false;
}
