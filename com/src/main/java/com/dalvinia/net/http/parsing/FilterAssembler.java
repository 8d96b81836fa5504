package com.dalvinia.net.http.parsing;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.filter.FilterDataBuffer;
import com.dalvinia.net.http.filter.FilterMap;
import com.dalvinia.net.http.filter.FilterTarget;
import com.dalvinia.net.http.filter.HttpFilter;
import com.dalvinia.util.ByteArrayBuffer;

import java.nio.ByteBuffer;

/**
 * HttpAssembler that honors <code>FilterMap</code> filter settings during
 * assembly operations. The intended use of this class is as follows:
 * <code>
 * 
 * FilterAssembler fa = new FilterAssembler();
 * fa.setFilterMap( filter_map );
 * fa.setMessage( message, transaction );
 * fa.init();
 * ...
 * fa.writeBytes( buffer );
 * </code>*/
public class FilterAssembler implements HttpAssembler<HttpMessage>
{
	/**
	 * Prepares this assembler to write out the specified message 
	 * according to the current filter style(s) settings. If the 
	 * new message is the same as the previous this method will
	 * have no effect.*/
	public void setMessage( HttpMessage message, HttpTransaction trans )
	{
		// Identity comparison: only the very same instance is ignored; an equal but distinct
		// message still clears the initialized state.
		if ( _message == message )
			return;
		_message = message;
		// A new message invalidates resolved filter data, so init() must run again before
		// writeBytes().
		_initialized = false;
	}
	/** 
	 * Gets the message to be assembled. */
	public HttpMessage getMessage()
	{ return _message; }
	/** 
	 * Sets the <code>FilterMap</code> that stores the filter 
	 * instances that need to be applied to the message 
	 * prior to assembly. */
	public void setFilterMap( FilterMap f_map )
	{ _filter_map = f_map; }
	/** Sets <code>UserState</code> and <code>NetworkContext</code>
	 * instances to be utilized during filter application. */
	public void setContext( UserState user, NetworkContext network )
	{ 
		_user = user; _network = network;
	}
	/**
	 * Resolves every filter against the current message and rewinds all write state; must follow
	 * setMessage, setFilterMap and setContext because resolution reads all three.
	 */
	public void init() throws OutOfDataError
	{
		_total_length = 0;
		// The captured copy is cleared before resolution so captureWrittenMessage() only ever sees
		// bytes from this pass.
		_request_copy.clear();
		resolveFilters();
		_message_bytes_written = 0;
		_segment_in_progress = 0;
		_segment_offset = 0;
		_filter_in_progress = false;
		_filter_index = 0;
		_filter_offset = 0;
		_complete = false;
		_initialized = true;
	}
	public boolean isInitialized()
	{ return _initialized; }
	/**
	 * Writes as much as fits in the buffer and returns the count for this call only; call
	 * repeatedly with fresh room until isComplete(). Segments are 0 start line, 1 headers, 2 body.
	 */
	public int writeBytes( ByteBuffer buffer )
	{
		_bytes_written = 0;
		while( _segment_in_progress <= 2 )
		{
			if ( writeSegment( _segment_in_progress, buffer ))
			{
				_segment_in_progress++;
				if ( _segment_in_progress > 2 )
					_complete = true;
				// Offsets and filter index are per segment, so they restart at zero whenever the
				// next segment begins.
				_segment_offset = 0;
				_filter_index = 0;
			}
			else
				break; // done writing for now
		}
		return _bytes_written;
	}
	/**
	 * Returns true when the segment is fully written, false when the buffer filled first; all
	 * progress is kept in fields so the next call resumes at the same byte.
	 */
	private boolean writeSegment( int segment, ByteBuffer buffer )
	{
		// - First check to see if this segment has any data to be written out.
		byte[] seg_data = getMessageSegmentData( segment );
		// A message with no body yields null for segment 2 and is treated as an empty, finished
		// segment.
		if ( seg_data == null )
			return true; // Nothing to write - segment complete
		int to_write, written;
		do {
			if ( _filter_in_progress )
			{
				// Replacement bytes for a target were stored under the same segment and target
				// index during resolveFilters().
				byte[] filter_data = _filter_data_buffer.getData( segment, _filter_index );
				to_write = filter_data.length - _filter_offset;
				written = writeToBuffer( filter_data, _filter_offset, to_write, buffer );
				_filter_offset += written;
				if ( written < to_write ) return false; // no more room in the buffer
				_filter_in_progress = false;
				// Skips the original bytes the filter replaced; e.g. a target of length 5 at
				// offset 20 resumes segment copying at 25.
				_segment_offset += findFilter( segment, _filter_index )._length;
				_filter_index++;
			}
			FilterTarget target = findFilter( segment, _filter_index );

			// With no further target the rest of the segment is copied; otherwise only up to the
			// target's start, which assumes targets are sorted by offset and do not overlap.
			if ( target == null )
				to_write = getMessageSegmentLength( segment ) - _segment_offset;
			else
				to_write = target._offset - _segment_offset;
			written = writeToBuffer( seg_data, _segment_offset, to_write, buffer );
			_segment_offset += written;
			if ( written < to_write ) return false; // no more room in the buffer

			// - The segment data up to the next filter target has been written;
			//   the filter replacement data is written on the next pass. The
			//   segment is complete once the end of the segment is reached and
			//   no filter is pending.
			if ( target != null )
			{
				_filter_in_progress = true;
				_filter_offset = 0;
			}
		}
		while((_segment_offset != getMessageSegmentLength( segment )) || _filter_in_progress );
		return true;
	}
	/**
	 * Gets the bytes contained in the specified segment of the message. 
	 * <code>null</code> is returned if the message has no body (for the
	 * body segment) or the segment argument is illegal.*/
	private byte[] getMessageSegmentData( int segment )
	{
		switch( segment )
		{
			case HttpFilter.SEGMENT_START_LINE:{
				return _message.getStartLine().peekBytes();
			}
			case HttpFilter.SEGMENT_HEADER:{
				return _message.getHeaders().peekBytes();
			}
			case HttpFilter.SEGMENT_BODY:{
				MessageBody body = _message.getBody();
				if ( body == null ) return null;
				return body.peekBytes();
			}
			default:{
				Debug.log.out( "FilterAssembler.getMessageSegmentData() - Illegal segment argument: " + segment );
				return null;
			}
		}
	}
	private int getMessageSegmentLength( int segment )
	{
		switch( segment )
		{
			case HttpFilter.SEGMENT_START_LINE:{
				return _message.getStartLine().getLengthWithLineTerminators();
			}
			case HttpFilter.SEGMENT_HEADER:{
				return _message.getHeaders().getLength();
			}
			case HttpFilter.SEGMENT_BODY:{
				// Only reached when getMessageSegmentData(2) returned non-null, so the body exists
				// here.
				return _message.getBody().getLength();
			}
			default:{
				Debug.log.out( "FilterAssembler.getMessageSegmentData() - Illegal segment argument: " + segment );
				return 0;
			}
		}
	}
	/// May return null
	private FilterTarget findFilter( int segment, int index )
	{
		FilterTarget[] targets = _filter_map.getFilterTargets( segment );
		if ( targets == null ) return null;
		// Index past the end means no more targets in this segment.
		if ( index + 1 > targets.length ) return null;
		return targets[ index ];
	}
	private int writeToBuffer( byte[] data, int offset, int to_write, ByteBuffer buffer )
	{
		// Zero-length writes leave the buffer and all counters untouched.
		if ( to_write == 0 ) 
			return 0; // Indicate 0 bytes written
		int write_count = to_write;
		if ( buffer.remaining() < write_count )
			write_count = buffer.remaining();
		buffer.put(  data, offset, write_count );
		_bytes_written += write_count;
		// Every emitted byte is mirrored into the copy so the sent message can be reparsed later.
		_request_copy.addBytes( data, offset, write_count );
		_message_bytes_written += write_count;
		return write_count;
	}
	private void resolveFilters() throws OutOfDataError
	{
		// Starts from the unfiltered length and adjusts it by each replacement's size difference.
		_total_length = _message.getLength();
		// Filters are resolved in order of their priority
		resolveTargets( HttpFilter.SEGMENT_START_LINE, HttpFilter.PRIORITY_USER );
		resolveTargets( HttpFilter.SEGMENT_HEADER, HttpFilter.PRIORITY_USER );
		resolveTargets( HttpFilter.SEGMENT_BODY, HttpFilter.PRIORITY_USER );
		resolveTargets( HttpFilter.SEGMENT_START_LINE, HttpFilter.PRIORITY_AUTOMATIC );
		resolveTargets( HttpFilter.SEGMENT_HEADER, HttpFilter.PRIORITY_AUTOMATIC );
		resolveTargets( HttpFilter.SEGMENT_BODY, HttpFilter.PRIORITY_AUTOMATIC );
		resolveTargets( HttpFilter.SEGMENT_START_LINE, HttpFilter.PRIORITY_PROXIFICATION );
		resolveTargets( HttpFilter.SEGMENT_HEADER, HttpFilter.PRIORITY_LENGTH );
	}
	private void resolveTargets( int segment, int resolution )
		throws OutOfDataError
	{
		FilterTarget[] targets = _filter_map.getFilterTargets( segment );
		if ( targets == null ) return;
		for( int t=0; t < targets.length; t++ )
		{
			if (( targets[ t ]._filter.getMessageSegment() != segment ) ||
			    ( targets[ t ]._filter.getPriority() != resolution ))
				continue;
			byte[] filter_data = targets[ t ]._filter.resolveFilter( 
				_message, _user, _network, _filter_map, _filter_data_buffer, targets[ t ]);
			_filter_data_buffer.setData( segment, t, filter_data );
			// E.g. a 10-byte target replaced by 14 bytes raises the total by 4.
			_total_length -= targets[ t ]._length;
			_total_length += filter_data.length;
		}
	}
	public int getTotalBytes()
	{ return _total_length; }
	public int getBytesWritten()
	{ return _message_bytes_written; }
	public boolean isComplete()
	{ return _complete; }
	public int countHeldMessages()
	{
		// At most one message is held: the one written since the last init().
		if ( _request_copy.getDataLength() == 0 ) return 0;
		return 1;
	}
	public HttpMessage captureWrittenMessage( int index )
	{
		if (( _request_copy.getDataLength() == 0 ) ||
		    ( index != 0 ))
			return null;
		else
		{
			try {
				return HttpRequestFactory.createFromRawBytes( _request_copy );
			}
			catch( ParsingException px )
			{
				Debug.log.out( "FilterAssembler.captureWrittenMessage() - unable to reparse written request", px );
				return null;
			}
		}
	}
	/**
	 * Is -1 when nothing has been written yet.
	 */
	public int captureIndexOfBaseMessage()
	{ return countHeldMessages() - 1; }
	private HttpMessage _message;
	private FilterMap _filter_map;
	private FilterDataBuffer _filter_data_buffer = new FilterDataBuffer();
	private UserState _user;
	private NetworkContext _network;
	private int _total_length;
	private int _message_bytes_written;
	private int _bytes_written;
	private boolean _complete = false;
	private int _segment_in_progress;
	private int _segment_offset;
	private boolean _filter_in_progress;
	private int _filter_index;
	private int _filter_offset;
	private boolean _initialized = false;
	private ByteArrayBuffer _request_copy = new ByteArrayBuffer( 2048 );
}
