package com.dalvinia.net.http.parsing;

import com.aldelix.util.ByteUtils;
import com.dalvinia.util.ByteArrayBuffer;
import com.dalvinia.util.HexValueParser;

import java.nio.ByteBuffer;

public class ChunkParser {

  public ChunkParser() {
    reset();
  }

  public void setContentParser(ContentParser parser) {
    _content_parser = parser;
  }

  public ContentParser getContentParser() {
    return _content_parser;
  }

  public void setChunkBuffer(ByteArrayBuffer buffer) {
    // A null buffer means this parser allocates its own buffer and clears it after each size line.
    // A supplied buffer is never cleared here and keeps the raw chunked bytes.
    _clear_chunk_buffer = null==buffer;
    _chunk_buffer = buffer;
  }

  public ByteArrayBuffer peekChunkBuffer( ){
    return _chunk_buffer;
  }

  public void reset() {
    // -1 means the size line has not been parsed yet.
    _chunk_size = -1;
    _chunk_bytes_read = 0;
    _chunk_size_token_start = -1;
    _chunk_complete = false;
    _chunk_terminators_read = 0;
    _term_detector.reset( );
    if( _clear_chunk_buffer && null!=_chunk_buffer ) {
      _chunk_buffer.clear();
    }
  }

  public void parseData(ByteBuffer input) throws ParsingException {
    if( _chunk_size==-1 ) { // read chunk size
      readChunkSize(input);
    }
    // A zero-size chunk skips data and terminators, leaving its line end for the footer parser.
    if( _chunk_size>0 ) { // read chunk data
      readChunkData(input);
      if( _chunk_bytes_read==_chunk_size ) { // read the terminators after the chunk data
        readChunkTerminators(input);
      }
    }
  }
  
  private void readChunkSize(ByteBuffer input) throws ParsingException {
    if( null==_chunk_buffer ) {
      _chunk_buffer = new ByteArrayBuffer(20); // will be reused in common case
    }
    if( _chunk_size_token_start==-1 ) {
      // Remember where this size line starts, since a shared buffer already holds earlier bytes.
      _chunk_size_token_start = _chunk_buffer.getDataLength( );
    }
    // TODO: optimize this byte by byte reading
    while( input.hasRemaining() ) {
      byte b = input.get();
      if( _term_detector.isTerminatorDetected(b) ) {
        // An extra byte belongs to the next line; it is pushed back below rather than stored.
        if( !_term_detector.isLastByteExtra() ) {
          _chunk_buffer.addByte(b);
        }
        // TODO: break out the following into a private method parseChunkSize(AbstractBuffer)
        String size_token = null;
        int chunk_token_length = 0;
        while( Character.isLetterOrDigit((char)_chunk_buffer.getByte(_chunk_size_token_start+chunk_token_length)) ) chunk_token_length++;
        try {
          _chunk_size = HexValueParser.parseHexBytes(_chunk_buffer.peekByteArray(), _chunk_size_token_start, chunk_token_length);
          // A negative result is treated as unparseable.
          if( _chunk_size<0 ) throw new NumberFormatException("chunk size out of range");
          if( _chunk_size==0 ) _chunk_complete = true;
        } catch( NumberFormatException nfe ) {
          size_token = _chunk_buffer.toString();
          ParsingException pe = new ParsingException("Unable to determine chunk size from '"+size_token.substring(_chunk_size_token_start, _chunk_size_token_start+chunk_token_length)+"' in: "+size_token);
          pe.initCause(nfe);
          throw pe;
        }
        _chunk_bytes_read = 0;
        if( _term_detector.isLastByteExtra() ) {
          input.position(input.position()-1);
        }
        if( _clear_chunk_buffer ) {
          _chunk_buffer.clear();
        }

        // optimization to allow the content parser to not re-allocate its byte array buffer each time it grows
        int expected_bytes = Math.min(_chunk_size, input.remaining());
        _content_parser.suggestRawContentSize(_content_parser.getRawContentLength( )+expected_bytes);

        break; // done with chunk size
      }

      // TODO: add "isCharacterLegalChunkByte(byte b)"
      _chunk_buffer.addByte(b);
    } // end while loop
  }

  private void readChunkData(ByteBuffer input) throws ParsingException {
    int needed = _chunk_size-_chunk_bytes_read;
    if( needed==0 ) return;

    int orig_limit = input.limit( );
    // Limit input to this chunk's remainder. The count assumes the content parser consumes every
    // byte offered.
    if( input.remaining( )>needed ) input.limit(input.position()+needed);
    _chunk_bytes_read+=input.remaining();

    _content_parser.parseData(input); // just send whatever we have
    input.limit(orig_limit);
  }
  
  // reads up to two line terminator bytes following the chunk data
  private void readChunkTerminators(ByteBuffer input) {
    // Accepts CRLF, LF, CR or LFCR. A second identical byte such as "\n\n" ends the chunk after
    // one byte.
    while( _chunk_terminators_read<2 ) {
      if( !input.hasRemaining() ) return;
      byte b = input.get();
      if( !ByteUtils.isLineTerminator(b) ) { // will either be a part of the next chunk or the beginning of the footer field list
        input.position(input.position()-1); // push back the byte so it is read as the start of the next chunk or footer
        _chunk_complete = true;
        return;
      }
      if( _chunk_terminators_read==1 ) {
        if( b==_first_chunk_terminator ) {
          input.position(input.position()-1); // a repeated terminator byte belongs to the next line
          _chunk_complete = true;
          return;
        }
      } else { // remember the first terminator byte
        _first_chunk_terminator = b;
      }
      _chunk_terminators_read++;
      // Terminators go into the chunk buffer so a content parser sharing it sees the raw stream.
      _chunk_buffer.addByte(b);
      if( _chunk_terminators_read==2 ) {
        _chunk_complete = true;
        return;
      }
    }
  }

  public int getChunkSize() {
    return _chunk_size;
  }

  public boolean isComplete() {
    return _chunk_complete;
  }

  public int estimateRemainingBytes() {
    // -3 signals an unknown count, the same value BodyParserChunked uses.
    return ( _chunk_size>0&&_chunk_complete ) ? _chunk_size-_chunk_bytes_read : -3;
  }

  /* state */
  private int _chunk_size;
  private int _chunk_bytes_read;
  private int _chunk_size_token_start;
  private short _chunk_terminators_read;
  private boolean _chunk_complete;
  private TerminationDetector _term_detector = new TerminationDetector();
  private ContentParser _content_parser = null;
  private ByteArrayBuffer _chunk_buffer = null;
  private boolean _clear_chunk_buffer = true;
  private byte _first_chunk_terminator;

}
