package com.dalvinia.net.http.parsing;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.ByteUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSetMap;
import com.dalvinia.util.ByteArrayBuffer;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Parses an Http header.
 *
 * HeaderParser extracts header information from Http messages.
 * A <code>HeaderParser</code> instance will accept multiple
 * input buffers; the bytes read are cached and can be obtained
 * through the {@link #peekHeader()} method.
 *
 * Internally it uses a {@link ByteArrayBuffer} to store the header.
 * The actual parsed header contents are stored in a {@link HeaderSetMap}
 * instance, which can be obtained through the {@link #peekMap()} method.*/
public class HeaderParser
{
	/**
	 * Constructs a new HeaderParser instance.*/
	public HeaderParser()
	{ reset(); }
	/**
	 * Resets this instance for re-use.*/
	public void reset()
	{
		_map.reset();
		_header_buffer.clear();
		_term_detector.reset();
		_extra_byte_read = false;
		_header_complete = false;
		_header_start = -1;
		_name_len = -1;
		_value_start = -1;
	}
	/**
	 * Initializes this header parser with a single byte.*/
	public void init( byte b )
	{
		reset();
		_header_buffer.addByte( b );
		_header_start = 0;
		// Feeds the first byte to the detector so a terminator sequence spanning init and
		// parseData is recognised.
		_term_detector.isTerminatorDetected( b );
	}
	/**
	 * Parses a portion of header from the specified <code>ByteBuffer</code>.
	 *
	 * This method returns <code>true</code> when the header is completely 
	 * parsed. The bytes making up the header can then be obtained using the 
	 * {@link #peekHeader()} method and header contents can be obtained
	 * using the {@link #peekMap()} method.
	 * 
	 * If the header has not been fully parsed this method will 
	 * return <code>false</code>. More data then needs to be
	 * supplied before this method is called again to
	 * complete header processing.
	 *
	 * @return      True if the header has been completely parsed.
	 * @param buffer Buffer to be scanned for header content.*/
	public boolean parseData ( ByteBuffer buffer )
		throws ParsingException
	{
		byte b;
		int buffer_pos;
		// Bytes are consumed one at a time so parsing can stop exactly at the end of the header
		// block; any body bytes stay in the buffer.
		while( buffer.hasRemaining())
		{	
			b = buffer.get();
			// - Check for terminator match
			if ( _term_detector.isTerminatorDetected( b ))
			{	
				// Check for nothing but terminators present
				if (( _header_start == -1 ) || ( _header_buffer.getDataLength() - _header_start < 3 ))
				{
					// A byte read only to decide the terminator is pushed back into the input
					// buffer rather than kept.
					if ( _term_detector.isLastByteExtra())
					{ buffer.position( buffer.position() - 1 ); }
					else{ _header_buffer.addByte( b ); }
					_header_complete = true;
					return true;
				}
				else if ( _term_detector.isDoubleTerminated())
				{
					// Final detection logic
					if ( !_term_detector.isLastByteExtra())
						_header_buffer.addByte( b );
					else { buffer.position( buffer.position() - 1 ); }
					finishHeader();
					_header_complete = true;
					return true;
				}
				// - Detected the end of a single header line
				else
				{
					// The extra byte already begins the next header line, so it becomes that
					// line's start.
					if ( _term_detector.isLastByteExtra())
					{
						finishHeader();
						_header_buffer.addByte( b );
						_header_start = _header_buffer.getDataLength() - 1;
					}
					else
					{
						_header_buffer.addByte( b );
						finishHeader();
						_header_start = -1;
					}
					_term_detector.reset();
					_name_len = -1;
					_value_start = -1;
					continue;
				}
			}
			else{ buffer_pos = _header_buffer.getDataLength();} 
			_header_buffer.addByte( b );
			if ( _header_start == -1 )
			{ _header_start = buffer_pos; continue; }
			else if ( _name_len == -1 )
			{
				// The name ends at the first colon or whitespace.
				if (( b == ':' ) || ByteUtils.isLinearWhitespace( b ))
				{
					_name_len = (short)(buffer_pos - _header_start );
					continue;
				}
			}
			else if (( _value_start == -1 ) && ( b != ':' ) && (!ByteUtils.isLinearWhitespace( b )))
				_value_start = buffer_pos;
		}
		return false;
	}
	private void finishHeader()
	{
		byte[] buffer = _header_buffer.peekByteArray();
		// - Determine matching Http header ID enum value (if any)
		HeaderID id = determineHeaderID( buffer, _header_start, _name_len );
		int length = _header_buffer.getDataLength() - _header_start;
		// A header with no value gets an empty value at the end of the line.
		if ( _value_start == -1 ) _value_start = _header_buffer.getDataLength();
		int value_length = _header_buffer.getDataLength() - _value_start;
		if ( _debug_dump_header_raw )
			Debug.log.out( "Detected end of header - " + new String( buffer, _header_start, length ));
		// - Eliminate trailing spaces in header
		while(( value_length > 0 ) && ByteUtils.isWhitespace(  buffer[ _value_start + value_length - 1  ]))
			value_length -= 1;
		_map.addHeader( _header_start, length, _name_len, _value_start, value_length, id );
		// - Inform parsing listener of header parsing event
		if ( _listener != null ) _listener.headerParsed( buffer, _header_start, length );
		
		if ( _debug_dump_header ) 
			Debug.log.out( "Found header: name=" + (new String( buffer, _header_start, _name_len )) + ", value='" +
			(new String( buffer, _value_start, value_length )) + "'" );
	}
	/**
	 * Gets a reference to the <code>HeaderSetMap</code> employed
	 * by this instance of <code>HeaderParser</code>. This object contains
	 * information about the headers parsed so far for the current message.
	 * Contents are updated as each header is parsed. The returned reference is
	 * valid as long as the parser is not reset.
	 **/
	public HeaderSetMap peekMap()
	{ return _map; }
	/**
	 * Gets a reference to the byte array containing the message header.*/
	public byte[] peekHeader()
	{ return _header_buffer.peekByteArray(); }
	/**
	 * Gets the length of this header.*/
	public int getHeaderLength()
	{ return _header_buffer.getDataLength(); }
	/**
	 * Returns <code>true</code> when the header has been 
	 * completely parsed.*/
	public boolean isHeaderComplete()
	{ return _header_complete; }
	/**
	 * Sets a <code>ParserListener</code> instance to
	 * receive and handle parsing events that occur
	 * during operation of this instance. Only one can
	 * be set at a time. Set with <code>null</code> to
	 * remove.*/
	public void setParserListener( ParserListener listener )
	{
		_listener = listener;
	}
	/**
	 * Attempts to find a <code>HeaderID</code> instance matching
	 * the specified bytes. This method can be used to determine 
	 * the ID of the specified header from within a
	 * buffer, or for a raw string.
	 *
	 * @param buffer The header used for the ID lookup.
	 *
	 * @param start  The starting position within the buffer.
	 *
	 * @param length The length (in bytes) of the header name. If this 
	 *               method is being called for a raw header string 
	 *               supply <code>header.length()</code>.
	 *
	 * @return       The ID matching the header, or <code>CUSTOM</code> 
	 *               if no match was found.*/
	public static HeaderID determineHeaderID ( byte[] buffer, int start, int length )
	{
		// Linear search with a case-insensitive match; the first matching ID wins.
		List ids = HeaderID.getIDs();
		int size = ids.size();
		for( int t=0; t < size; t++ )
		{
			HeaderID id = (HeaderID) ids.get( t  );
			if ( ByteArrayUtils.equalsSubarrayIgnoreCase( buffer, start, length,
				id.getBytes()))
				return id;
		}
		return HeaderID.CUSTOM;
	}
	/**
	 * Attempts to find the <code>HeaderID</code> matching
	 * the specified header. The header in question must 
	 * be in raw string form (it cannot be stored in a buffer
	 * with other header).*/
	public static HeaderID determineHeaderID ( String header )
	{
		// Uses the platform default charset.
		byte[] header_chars = header.getBytes();
		return determineHeaderID( header_chars, 0, header_chars.length );
	}

	private ByteArrayBuffer _header_buffer = new ByteArrayBuffer( 500 );
	boolean _extra_byte_read;
	byte _extra_byte;
	boolean _header_complete;
	private TerminationDetector _term_detector = new TerminationDetector();
	private HeaderSetMap _map = new HeaderSetMap();
	// Temp values only used during header parsing. Values are reset after each header.
	private int _header_start;
	private int _name_len;
	private int _value_start;
	private ParserListener _listener = null;
	public static boolean _debug_dump_header_raw =
		DebugProperties.getDebugState( "HeaderParser.dump_raw_header" );
	public static boolean _debug_dump_header = 
		DebugProperties.getDebugState( "HeaderParser.dump_header" );
}
