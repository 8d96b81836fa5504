package com.dalvinia.net.http.parsing;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpVersion;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.net.http.StartLine;

/**
 * Parses an HTTP 1.x request.
 */
public class Http1xRequestParser extends Http1xParser 
    implements HttpRequestParser
{
/****************************************************************************
* 
*  P U B L I C   A P I
* 
****************************************************************************/

    /* (non-Javadoc)
     * @see com.dalvinia.net.http.parsing.Http1xParser#createStartLine(byte[], int)
     */
    @Override
    protected StartLine createStartLine(byte[] buffer, int length) 
    {
        return new RequestLine(buffer, length);
    }

    /**
     * Creates a parser for the specific HTTP request version.
     * 
     * @param start_line The request line
     * @param init_data_byte_present True if init_data_byte holds data
     * @param init_data_byte The byte encountered at the end of the request line
     * @return The parser for the request
     * @throws ParsingException When the HTTP version is not supported
     */
    @Override
    protected HttpParser createParser(StartLine start_line, 
        boolean init_data_byte_present, byte init_data_byte) throws ParsingException
    {
        // HTTP/1.0 and 1.1 share the same parser; any other version throws.
        if (start_line.getVersion() == HttpVersion.V11 || 
            start_line.getVersion() == HttpVersion.V10)
        {
            // One message parser is created lazily and reused for every later request.
            if (_http11_parser == null)
            {
                _http11_parser = new Http11RequestParser();
            }
            // Saving is copied on each message because the setting may change between messages.
            _http11_parser.setContentSavingEnabled(isContentSavingEnabled());
            if (init_data_byte_present)
            {
                _http11_parser.init((RequestLine) start_line, init_data_byte);
            }
            else
            {
                _http11_parser.init((RequestLine) start_line);
            }
            _parser = _http11_parser;
        }
        else
        {
            throw new ParsingException("Version not supported: " + start_line.toString());
        }
        return _parser;
    }

    /*
     * (non-Javadoc)
     * @see com.dalvinia.net.http.parsing.HttpRequestParser#getRequestCopy()
     */
    public HttpRequest getRequestCopy()
    {
        if (_parser == null)
        {
            return null;
        }
        return _parser.getRequestCopy();
    }
    
    /*
     * (non-Javadoc)
     * @see com.dalvinia.net.http.parsing.HttpRequestParser#peekRequest()
     */
    public HttpRequest peekRequest()
    {
        if (_parser == null)
        {
            return null;
        }
        return _parser.peekRequest();
    }
    
/*************************************************************************************************
* 
*  V A R I A B L E S
* 
*************************************************************************************************/

    /** 
     * Object reference to underlying parser allows a separate instance to 
     * be resued for each new message.
     */
    private HttpRequestParser _parser     = null;
    
    /** 
     * Memory for the underlying HTTP 1.x parser.
     */
    private Http11RequestParser _http11_parser = null;
    
}
