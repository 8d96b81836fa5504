package com.dalvinia.net.http.parsing;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.StartLine;
import com.dalvinia.util.ByteArrayBuffer;

import java.nio.ByteBuffer;

/**
 * Base class shared by request and response parsers.
 */
public abstract class Http1xParser implements HttpParser
{
/*************************************************************************************************
* 
*  P U B L I C   A P I
* 
*************************************************************************************************/

    /*
     * (non-Javadoc)
     * @see com.dalvinia.net.http.parsing.HttpParser#reset()
     */
    public void reset()
    {
        if (_parser != null)
        {
            _parser.reset();
        }
        _parser = null;
        _buffer.clear();
        _term_detector.reset();
    }

    @Override
    public void parseData(ByteBuffer input_buffer) throws ParsingException 
    {
        if (_parser == null)
        {
            // Bytes are consumed one at a time only until the start-line ends; the loop breaks
            // there so the rest of the buffer goes to the message parser.
            while (input_buffer.remaining() > 0)
            {
                byte b = input_buffer.get();
                if (!_term_detector.isTerminatorDetected(b))
                {
                    _buffer.addByte(b);
                }
                else if (_buffer.getDataLength() >= SHORTEST_START_LINE)
                {
                    // start line complete
                    completeStartLine(b);
                    break;
                }
                else
                {
                    // Lines too short to be a start-line (such as blank lines preceding
                    // the start-line) are ignored; keep parsing.
                    _buffer.clear();
                    _term_detector.reset();
                }
            }
            // _parser is non-null here only if the loop broke after completing a start-line, since
            // the loop exits early only then.
            if (input_buffer.hasRemaining())
            {
                _parser.parseData(input_buffer);
            }
        }
        else
        {
            _parser.parseData(input_buffer);
        }
    }

    private void completeStartLine(byte last_byte) throws ParsingException
    {
        // The terminating byte is kept as line data only when the detector did not mark it as
        // extra or as part of a double terminator.
        if (!_term_detector.isLastByteExtra() && !_term_detector.isDoubleTerminated())
        {
            _buffer.addByte(last_byte);
        }
        // The copy may reuse the old array, which can be longer than the line, so the data length
        // is passed separately everywhere below.
        _start_line_buffer = _buffer.getByteArrayCopy(_start_line_buffer);
        if (_debug_start_line)
        {
            Debug.log.out("Http1xParser.completeStartLine() - start-line: '" +
                new String(_start_line_buffer) + "'");
        }
        if (_start_line == null)
        {
            _start_line = createStartLine(_start_line_buffer, _buffer.getDataLength());
        }
        else
        {
            _start_line.setBytes(_start_line_buffer, _buffer.getDataLength());
        }
        if (_listener != null)
        {
            _listener.startLineParsed(
                _start_line, _start_line_buffer, _buffer.getDataLength());
        }
        // An extra or double-terminated final byte belongs to the header, so it is handed on to
        // the new parser.
        if (_term_detector.isLastByteExtra() || _term_detector.isDoubleTerminated())
        {
            _parser = createParser(_start_line, true, last_byte);
        }
        else
        {
            _parser = createParser(_start_line, false, (byte) 0);
        }
        // The pool and listener are set on every new message because the message parser may be new
        // or reused.
        _parser.setBodyParserPool(_body_parser_pool);
        _parser.setParserListener(_listener);
    }

    /*
     * (non-Javadoc)
     * @see com.dalvinia.net.http.parsing.HttpParser#finish()
     */
    public void finish()
    {
        if (_parser != null)
        {
            _parser.finish();
        }
    }

    /**
     * Creates the HTTP Message specific parser. (See callers in base class)
     * 
     * @param start_line The message start line.
     * @param init_data_byte_present True if the optional init_data_byte has data
     * @param init_data_byte The optional byte that was encountered at the end of the start line.
     * @return An HTTP message parser for this type of request
     * @throws ParsingException
     */
    protected abstract HttpParser createParser(StartLine start_line, 
        boolean init_data_byte_present, byte init_data_byte) throws ParsingException;

    /**
     * Creates a specialized StartLine. (The base class is only aware of the type
     * of message because Requests and Responses have differing formats.)
     * 
     * @param buffer Holds the start-line
     * @param length Number of data bytes
     * @return a StartLine object
     */
    protected abstract StartLine createStartLine(byte[] buffer, int length);

    /*
     * (non-Javadoc)
     * @see com.dalvinia.net.http.parsing.HttpParser#isStartLineComplete()
     */
    public boolean isStartLineComplete()
    {
        if (_parser == null)
        {
            return false;
        }
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.dalvinia.net.http.parsing.HttpParser#isHeaderComplete()
     */
    public boolean isHeaderComplete()
    {
        if (_parser == null)
        {
            return false;
        }
        return _parser.isHeaderComplete();
    }

    /*
     * (non-Javadoc)
     * @see com.dalvinia.net.http.parsing.HttpParser#isComplete()
     */
    public boolean isComplete()
    {
        if (_parser == null)
        {
            return false;
        }
        return _parser.isComplete();
    }

    /*
     * (non-Javadoc)
     * @see com.dalvinia.net.http.parsing.HttpParser#setContentSavingEnabled(boolean)
     */
    public void setContentSavingEnabled(boolean save_content)
    {
        _save_content = save_content;
        if (_parser != null)
        {
            _parser.setContentSavingEnabled(save_content);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.dalvinia.net.http.parsing.HttpParser#isContentSavingEnabled()
     */
    public boolean isContentSavingEnabled()
    {
        return _save_content;
    }

    /*
     * (non-Javadoc)
     * @see com.dalvinia.net.http.parsing.HttpParser#setParserListener(com.dalvinia.net.http.parsing.ParserListener)
     */
    public void setParserListener(ParserListener listener)
    {
        _listener = listener;
        if (_parser != null)
        {
            _parser.setParserListener(_listener);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.dalvinia.net.http.parsing.HttpParser#estimateRemainingBytes()
     */
    public int estimateRemainingBytes()
    {
        if (_parser == null)
        {
            return EST_HEADER_REMAINING;
        }
        return _parser.estimateRemainingBytes();
    }

    /*
     * (non-Javadoc)
     * @see com.dalvinia.net.http.parsing.HttpParser#setBodyParserPool(com.dalvinia.net.http.parsing.BodyParserPool)
     */
    @Override
    public void setBodyParserPool(BodyParserPool body_parser_pool)
    {
        _body_parser_pool = body_parser_pool;
    }

/*************************************************************************************************
* 
*  V A R I A B L E S
* 
*************************************************************************************************/

    /** 
     * Raw buffer of previously read bytes.
     */
    private byte[]             _start_line_buffer   = null;
    
    /** 
     * Object reference to start-line allows a single instance to 
     * be reused for multiple streaming requests.
     */
    private StartLine          _start_line          = null;

    /**
     * An HTTP message parser. This parser is for a message specific to
     * either an HTTP request or an HTTP response.
     */
    private HttpParser         _parser              = null;
    
    /**
     * Buffer used to accumulate bytes for parsing
     */
    private ByteArrayBuffer _buffer = new ByteArrayBuffer(200);
    
    /**
     * Helper for detecting the end of the line.
     */
    private TerminationDetector _term_detector = new TerminationDetector();
    
    /**
     * Whether to save bytes that are part of the message content. The content is the
     * message after any transfer encodings are applied (such as chunking or content
     * encoding such as compression algorithms).
     */
    private boolean _save_content            = true;

    /** 
     * An optional listener that gets notified of events and data.
     */
    private ParserListener  _listener = null;

    protected BodyParserPool _body_parser_pool = null;
    
/*************************************************************************************************
* 
*  C O N S T A N T S
* 
*************************************************************************************************/
    
    /**
     * The minimum length of the shortest start-line allowed, excluding the line terminator.
     * The shortest allowed start-line is "G / HTTP/1.0".
     */
    private static final int SHORTEST_START_LINE = 12;
    
    /**
     * Read once at class load; when set, each completed start-line is logged.
     */
    public static boolean _debug_start_line = 
        DebugProperties.getDebugState("Http1xParser.show_start_line");
}
