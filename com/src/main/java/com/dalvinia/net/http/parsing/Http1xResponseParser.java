package com.dalvinia.net.http.parsing;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpVersion;
import com.dalvinia.net.http.StartLine;
import com.dalvinia.net.http.StatusLine;

/**
 * Parses an HTTP 1.x response.
 */
public class Http1xResponseParser extends Http1xParser 
    implements HttpResponseParser
{
/*************************************************************************************************
* 
*  P U B L I C   A P I
* 
*************************************************************************************************/

    /* (non-Javadoc)
     * @see com.dalvinia.net.http.parsing.Http1xParser#createStartLine(byte[], int)
     */
    @Override
    protected StartLine createStartLine(byte[] buffer, int length) 
    {
        return new StatusLine(buffer, length);
    }

    /**
     * Creates a parser for the specific HTTP response version.
     * 
     * @param start_line The status line
     * @param init_data_byte_present True if init_data_byte holds data
     * @param init_data_byte The byte encountered at the end of the status line
     * @return The parser for the response
     * @throws ParsingException When the response is not a supported HTTP version
     */
    @Override
    protected HttpParser createParser(StartLine start_line, 
        boolean init_data_byte_present, byte init_data_byte) throws ParsingException
    {
        // Anything other than 1.0 or 1.1 is rejected; a null version string means the line was not
        // an HTTP status line.
        if (!(start_line.getVersion() == HttpVersion.V11 ||
            start_line.getVersion() == HttpVersion.V10))
        {
            Debug.log.out("Http1xResponseParser.createParser() - start-line: " +
                new String(start_line.peekBytes()));
            String version_string = start_line.getVersionString();
            if (version_string != null)
            {
                throw new ParsingException("Version not supported: " + version_string);
            }
            else
            {
                throw new ParsingException("Received non HTTP response from server");
            }
        }
        if (_http11_parser == null)
        {
            initParser();
        }
        _http11_parser.setContentSavingEnabled(isContentSavingEnabled());
        if (init_data_byte_present)
        {
            _http11_parser.init((StatusLine) start_line, init_data_byte);
        }
        else
        {
            _http11_parser.init((StatusLine) start_line);
        }
        _parser = _http11_parser;
        return _parser;
    }

    /**
     * Decoding is fixed when the message parser is created, which is why setPreserveRawContent
     * throws after that point.
     */
    private void initParser()
    {
        if (_http11_parser == null)
        {
            _http11_parser = new Http11ResponseParser();
            _http11_parser.setContentDecodingEnabled(!willPreserveRawContent());
        }
    }
    
    /*
     * (non-Javadoc)
     * @see com.dalvinia.net.http.parsing.HttpResponseParser#getResponseCopy()
     */
    public HttpResponse getResponseCopy()
    {
        if (_parser == null)
        {
            return null;
        }
        return _parser.getResponseCopy();
    }
    
    /*
     * (non-Javadoc)
     * @see com.dalvinia.net.http.parsing.HttpResponseParser#peekResponse()
     */
    public HttpResponse peekResponse()
    {
        if (_parser == null)
        {
            return null;
        }
        return _parser.peekResponse();
    }
    
    public void setPreserveRawContent(boolean preserve_raw_content)
    {
        // XOR is true only when the value changes; setting the same value again is always allowed.
        if ((preserve_raw_content ^ _preserve_raw_content) && _http11_parser != null)
        {
            throw new IllegalStateException("Content preservation already set");
        }
        _preserve_raw_content = preserve_raw_content;
    }
    
    public boolean willPreserveRawContent()
    {
        return _preserve_raw_content;
    }
    
    public void setRequestContext(HttpRequest request)
    {
        // This can create the message parser before any data arrives, which fixes the raw-content
        // choice at that moment.
        initParser();
        _http11_parser.setRequestContext(request);
    }
    
/*************************************************************************************************
* 
*  V A R I A B L E S
* 
*************************************************************************************************/

    /** 
     * Parameter that controls whether content is decoded.
     */
    private boolean                  _preserve_raw_content = true;
    
    /** 
     * Parser corresponding to the correct version.
     */
    private HttpResponseParser       _parser     = null;
    
    /** 
     * Memory for the underlying HTTP 1.x parser.
     */
    private Http11ResponseParser _http11_parser = null;
}
