package com.dalvinia.net.http.parsing;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A parser for content that is GZipped. The GZip header is
 * processed member by member, the compressed data is inflated
 * and the trailer is skipped.*/
public class GZipContentParser extends ZlibContentParser
{
	@Override
	public void reset()
	{
		super.reset();
		_member = 0;
		_flags = 0;
		_skip_bytes = 0;
		_suggestion_from_trailer = false;
		// Reset _xlen to 'unset' state
		_xlen = 0x10000;
	}
	@Override
	protected void parseDataContent( ByteBuffer buffer ) throws ParsingException
	{
		// Finishes a skip left incomplete by the previous buffer, then advances past the member
		// that started it.
		if ( _skip_bytes > 0 )
		{
			if ( !checkSkip( buffer ))
				return;
			_member += 1;
		}
		try
		{
			while( buffer.hasRemaining() )
			{
				// Processors return false when the buffer ran out mid-member; the same member
				// resumes on the next call.
				if ( MEMBER_PROCESSORS[ _member ].process( this, buffer ))
					_member++;
			}
		}
		catch( ArrayIndexOutOfBoundsException arx )
		{
			// Running past the last member means bytes followed the trailer; an index error inside
			// a member is rethrown as is.
			if ( _member < MEMBER_PROCESSORS.length )
				throw arx;
			throw new ParsingException( "Unexpected data after end of GZip Input Stream" );
		}
	}
	public void parseData( ByteBuffer buffer, boolean final_buffer ) throws ParsingException
	{
		// The trailer's last four bytes hold the uncompressed size, little-endian. This changes
		// the caller buffer's byte order.
		if ( final_buffer && ( buffer.remaining() > 4 ))
			setDecompressedSize( buffer.order( ByteOrder.LITTLE_ENDIAN ).getInt( buffer.limit() - 4 ));
		parseData( buffer );
	}
	public void suggestRawContentSize( int suggestion )
	{
		// A size read from the trailer takes precedence over later suggestions.
		if ( !_suggestion_from_trailer )
			super.suggestRawContentSize( suggestion );
	}
	/**
	 * Sets the initial capacity for the decompression buffer based on the 
	 * uncompressed size found in the GZip trailer.*/
	void setDecompressedSize( int decompressed_size )
	{
		// A size that does not fit a buffer capacity leaves the
		// current suggestion in place
		if (( decompressed_size < 0 ) || ( decompressed_size == Integer.MAX_VALUE ))
			return;
		// One more than the decompressed size, so the buffer
		// does not need to grow when the last byte is added
		_suggested_capacity = decompressed_size + 1;
		_suggestion_from_trailer = true;
	}
	/**
	 * Skips as many of the pending skip bytes as the buffer holds.
	 * Returns true once all pending bytes have been skipped.*/
	boolean checkSkip( ByteBuffer buffer )
	{
		int skipping = Math.min( buffer.remaining(), _skip_bytes );
		// Never move the position past the buffer's limit
		buffer.position( buffer.position() + skipping );
		_skip_bytes -= skipping;
		if ( _skip_bytes == 0 )
			return true;
		else
			return false;
	}

	private static abstract class MemberProcessor
	{ public abstract boolean process( GZipContentParser parser, ByteBuffer buffer ) throws ParsingException; }
	private static class FixedValueMember extends MemberProcessor
	{
		private final byte _must_match;
		FixedValueMember( byte must_match )
		{ _must_match = must_match; }
		public boolean process( GZipContentParser parser, ByteBuffer buffer ) throws ParsingException
		{
			byte id = buffer.get();
			if ( id != _must_match )
			{
				throw new ParsingException( "GZip Header not parseable. Expected 0x" + Integer.toHexString( _must_match ) +
				", instead found 0x" + Integer.toHexString( id ));
			}
			return true;
		}
	}
	private static class SkipProcessor extends MemberProcessor
	{
		private final int _skip_length;
		SkipProcessor( int skip_length )
		{ _skip_length = skip_length; }
		public boolean process( GZipContentParser parser, ByteBuffer buffer )
		{
			parser._skip_bytes += _skip_length;
			return parser.checkSkip( buffer );
		}
	}
	private static class OptionalMember extends MemberProcessor
	{
		private final int _flag;
		private final MemberProcessor _processor;
		OptionalMember( int flag_offset, MemberProcessor processor )
		{ _flag = 1 << flag_offset; _processor = processor; }
		public boolean process( GZipContentParser parser, ByteBuffer buffer ) throws ParsingException
		{
			if (( parser._flags & _flag ) == 0 )
				return true;
			else
				return _processor.process( parser, buffer );
		}
	}
	private int _member;
	int _skip_bytes;
	int _flags;
	int _xlen;
	private boolean _suggestion_from_trailer;
	private static final byte TERMINATOR = 0x00;
	public static final byte ID1_VAL = 0x1F;
	public static final byte ID2_VAL = (byte) 0x8B;
	public static final byte DEFLATE_VAL = 0x08;
	private static final int FTEXT = 0;
	private static final int FHCRC = 1;
	private static final int FEXTRA = 2;
	private static final int FNAME = 3;
	private static final int FCOMMENT = 4;
	private static final MemberProcessor[] MEMBER_PROCESSORS =
	{
		/* 0 */new FixedValueMember( ID1_VAL ),
		/* 1 */new FixedValueMember( ID2_VAL ),
		/* 2 */new FixedValueMember( DEFLATE_VAL ),
		/* 3 */new MemberProcessor()
		{
			public boolean process( GZipContentParser parser, ByteBuffer buffer ) throws ParsingException
			{
				parser._flags = buffer.get();
				return true;
			}
		},
		/* 4 */new SkipProcessor( 6 ),
		/* 5 */new OptionalMember( FEXTRA, new MemberProcessor()
		{
			public boolean process( GZipContentParser parser, ByteBuffer buffer ) throws ParsingException
			{
				// Bits above 16 mean XLEN not yet started; the first byte is the low byte, and
				// returning false lets the high byte arrive in a later buffer.
				if (( parser._xlen & ~0xFFFF ) > 0 )
				{
					parser._xlen = buffer.get() & 0xFF;
					if ( !buffer.hasRemaining() )
						return false;
				}
				parser._xlen |= (( buffer.get() & 0xFF ) << 8 );
				// Skips the extra field bytes whose length XLEN gives.
				parser._skip_bytes += parser._xlen;
				return parser.checkSkip( buffer );
			}
		}),
		/* 6 */new OptionalMember( FNAME, new MemberProcessor()
		{
			public boolean process( GZipContentParser parser, ByteBuffer buffer ) throws ParsingException
			{
				do {
					if ( buffer.get() == TERMINATOR )
						return true;
				} while( buffer.hasRemaining() );
				return false;
			}
		}),
		/* 7 */new OptionalMember( FCOMMENT, new MemberProcessor()
		{
			public boolean process( GZipContentParser parser, ByteBuffer buffer ) throws ParsingException
			{
				do {
					if ( buffer.get() == TERMINATOR )
						return true;
				} while( buffer.hasRemaining() );
				return false;
			}
		}),
		/* 8 */new OptionalMember( FHCRC, new SkipProcessor( 2 )),
		/* 9 */new MemberProcessor()
		{
			public boolean process( GZipContentParser parser, ByteBuffer buffer ) throws ParsingException
			{
				parser.decompress( buffer );
				// The member finishes only when the inflater reports end of the deflate stream.
				return parser._inflater.finished();
			}
		},
		/* 10 */new SkipProcessor( 8 )
	};
}
