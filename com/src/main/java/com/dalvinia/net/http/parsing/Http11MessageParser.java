package com.dalvinia.net.http.parsing;

import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.util.ByteArrayBuffer;

import java.nio.ByteBuffer;

/**
 * Parses an HTTP 1.1 message
 */
public abstract class Http11MessageParser implements HttpParser
{
/*************************************************************************************************
* 
*  P U B L I C   A P I
* 
*************************************************************************************************/

    @Override
    public boolean isComplete() 
    {
        return _message_complete;
    }

    @Override
    public boolean isHeaderComplete() 
    {
        // Once the message is complete the header also counts as complete, even if the header
        // parser never finished, e.g. after finish() or a message with no header lines.
        if (!_header_parser.isHeaderComplete() && !_message_complete)
        {
            return false;
        }
        return true;
    }

    @Override
    public boolean isStartLineComplete() 
    {
        // Always true because this parser is created only after the outer parser has read the
        // start-line.
        return true;
    }

    @Override
    public void parseData(ByteBuffer input_buffer) throws ParsingException 
    {
        if (!_header_parser.isHeaderComplete())
        {
            parseHeader(input_buffer);
        }        
        // The header step may stop mid-buffer; any bytes left after the header terminator belong
        // to the body and are parsed in the same call.
        if (_header_parser.isHeaderComplete() && input_buffer.remaining() > 0 && 
            !isComplete())
        {
            parseBody(input_buffer);
        }
    }

    @Override
    public void finish() 
    {
        finishBody();
    }

    public abstract HttpMessage getMessage();
    
    /**
     * Must be called before parsing begins.
     */
    public void reset()
    {
        _header_parser.reset();
        _message_complete = false;
        // The body parser goes back to the pool only when a pool was set; without a pool it is
        // kept and replaced on the next header.
        if (_body_parser != null && _body_parser_pool != null)
        {
            _body_parser_pool.returnParser(_body_parser);
            _body_parser = null;
        }
    }

    @Override
    public void setContentSavingEnabled(boolean save_content) 
    {
        _save_content = save_content;
    }

    @Override
    public boolean isContentSavingEnabled() 
    {
        return _save_content;
    }
    
    /**
     * Sets the listener on this parser and on its header parser.
     * @param listener The listener to notify, or null
     */
    public void setParserListener(ParserListener listener)
    {
        _listener = listener;
        _header_parser.setParserListener(listener);
    }

    @Override
    public void setBodyParserPool(BodyParserPool body_parser_pool)
    {
        _body_parser_pool = body_parser_pool;
    }

    @Override
    public int estimateRemainingBytes() 
    {
        // Before the header ends the size is unknown, so the negative marker is returned; after
        // it, no body parser means nothing is left to read.
        if (_header_parser.isHeaderComplete())
        {
            if (_body_parser == null)
            {
                return 0;
            }
            else
            {
                return _body_parser.estimateRemainingBytes();
            }
        }
        else
        {
            return EST_HEADER_REMAINING;
        }
    }
    
    /**
     * Does this parser support decoding content?
     * @return Whether content decoding is enabled
     */
    protected boolean isContentDecodingEnabled()
    {
        return false;
    }

/*************************************************************************************************
* 
*  U T I L I T I E S
* 
*************************************************************************************************/

    /**
     * Passes a byte that was read along with the start-line on to the header parser.
     * @param b The byte following the start-line
     */
    public void init(byte b)
    {
        _header_parser.init(b);
    }
    
    /**
     * Parse header data from the input buffer.
     * @param input_buffer A buffer with available bytes
     */
    protected void parseHeader(ByteBuffer input_buffer) throws ParsingException
    {
        if (_header_parser.parseData(input_buffer))
        {
            // header complete
            HttpMessage message = getMessage();
            
            HeaderSet headers = message.getHeaders();
            headers.setBytes(_header_parser.peekHeader(), _header_parser.getHeaderLength(),
                _header_parser.peekMap());
            if (_listener != null)
            {
                _listener.headersComplete(headers, headers.peekBytes(), headers.getLength());
            }

            // A header with no fields is taken as a complete message, even if a body parser is
            // created below.
            if (headers.getNumberHeaders() == 0)
            {
                _message_complete = true;
            }
            
            // set up body parser
            _body_parser = getBodyParser(message, null);
            // No body parser means the message has no body, so it completes with the header.
            if (_body_parser == null)
            {
                _message_complete = true;
            }
        }
    }
    
    /**
     * Get the correct body parser for the message being read.
     * @param message The message being parsed.
     * @param request The associated request (for responses).
     * @return A body parser for the message being received.
     * @throws ParsingException When there is an error getting the body parser.
     */
    protected BodyParser getBodyParser(HttpMessage message, HttpRequest request) 
        throws ParsingException
    {
        BodyParser body_parser;
        if (_body_parser_pool == null)
        {
            body_parser = BodyParserFactory.getBodyParser(
                message, request, isContentSavingEnabled(), isContentDecodingEnabled());
        }
        else
        {
            body_parser = _body_parser_pool.getParser(
                message, request, isContentSavingEnabled(), isContentDecodingEnabled());
        }
        return body_parser;
    }

    /**
     * Parse body data from the input buffer.
     * @param input_buffer A buffer with available bytes
     */
    protected void parseBody(ByteBuffer input_buffer) throws ParsingException
    {
        // Get the position before parsing. This is used if a parser listener is 
        // configured to obtain the raw bytes.
        int position_before_parsing = input_buffer.position();

        _body_parser.parseData(input_buffer);

        if (_listener != null)
        {
            // listener configured, get raw bytes
            int position_after_parsing = input_buffer.position();
            int old_limit = input_buffer.limit();
            try
            {
                input_buffer.position(position_before_parsing);
                input_buffer.limit(position_after_parsing);
                
                _listener.bodyRawBytesParsed(input_buffer);
            }
            finally
            {
                // restore limit and position
                input_buffer.limit(old_limit);
                input_buffer.position(position_after_parsing);
            }
        }
        
        if (_body_parser.isComplete())
        {
            finishBody();
        }
    }
    
    /**
     * Complete parsing the message body.
     * 
     * TODO - Consider moving message specific stuff out of this method and into the particular
     *        HttpMessage object.
     */
    private void finishBody()
    {
        // Guards against delivering the body twice when both parseBody and finish() reach here.
        if (_message_complete)
        {
            return;
        }
        
        HttpMessage message = getMessage();
        
        if (_body_parser == null)
        {
            return;
        }
        
        ContentParser content_parser = _body_parser.getContentParser();
        
        ByteArrayBuffer content_byte_buffer = content_parser.peekContentBuffer();
        byte[] content_bytes = null; 
        int length = 0;

        if (content_byte_buffer != null)
        {
            content_bytes = content_byte_buffer.peekByteArray();
            length = content_byte_buffer.getDataLength();
        }

        // Raw content is stored as the message body; otherwise the decoded buffer becomes the
        // content, and responses also record the length as received on the wire.
        if (_body_parser.isContentRaw())
        {
            MessageBody message_body = message.getBody();
            if (message_body != null)
            {
                message_body.setBytes(content_bytes, length);
            }
            else
            {
                message.setBody(new MessageBody(content_bytes, length));
            }
        }
        else
        {
            message.setContent(content_byte_buffer);
            if (message instanceof HttpResponse)
            {
                ((HttpResponse) message).setContentLength(
                    content_parser.getRawContentLength());
            }
        }

        if (_listener != null)
        {
            _listener.bodyComplete(content_bytes, length);
        }
        
        _message_complete = true;
    }
    
/*************************************************************************************************
* 
*  V A R I A B L E S
* 
*************************************************************************************************/
    
    /**
     * The parser for the message header.
     */
    protected HeaderParser _header_parser = new HeaderParser();
    
    /**
     * The current body parser, or null if there is no body to parse.
     */
    protected BodyParser _body_parser = null;
    
    /**
     * A marker indicating whether this message is complete.
     */
    protected boolean _message_complete;
    
    /**
     * A parameter that controls whether content (the actual bytes of the body after removing all
     * HTTP transfer encodings and coding) are saved as part of parsing.
     */
    private boolean _save_content = true;

    /** 
     * An optional listener that gets notified of events and data.
     */
    protected ParserListener _listener = null;
    
    /**
     * An optional parser pool used to get recycled parser objects.
     */
    protected BodyParserPool _body_parser_pool = null;
}
