package com.dalvinia.net.http.parsing;

import com.dalvinia.util.ByteArrayBuffer;

import java.nio.ByteBuffer;

public class BodyParserChunked implements BodyParser {

  @Override public void reset() {
    _chunk_parser.reset();
    _chunks_complete = false;
    _footer_parser.reset();
  }

  @Override public void setContentParser(ContentParser parser) {
    if( parser==getContentParser() ) return;
    // Read this before swapping parsers: the old content parser shares the chunk buffer when not
    // dechunking, and the new one must not inherit it.
    boolean clear_chunk_buffer = !isDechunking();
    _chunk_parser.setContentParser(parser);
    if( clear_chunk_buffer ) setChunkBuffer(null);
  }

  @Override public ContentParser getContentParser() {
    return _chunk_parser.getContentParser();
  }

  public void setChunkBuffer(ByteArrayBuffer buffer) {
    _chunk_parser.setChunkBuffer(buffer);
  }

  @Override
  public void parseData(ByteBuffer input) throws ParsingException {
    if( !_chunks_complete ) {
      boolean done = false;
      // Each pass parses one chunk; a zero-size chunk is the last. If input runs out mid-chunk,
      // state is kept for the next call.
      while( !done ) {
        _chunk_parser.parseData(input);
        if( !_chunk_parser.isComplete() ) return;
        if( _chunk_parser.getChunkSize()==0 ) done = true;
        // Also reset after the zero-size chunk, so nothing carries over into footer parsing.
        _chunk_parser.reset();
      }
      _chunks_complete = true;
    }
    if( !_footer_parser.isHeaderComplete() ) {
      // Without dechunking, the content parser reads the chunk buffer's raw bytes and also needs
      // the footer bytes.
      int position = input.position();
      _footer_parser.parseData(input);
      if( !isDechunking() ) {
        input.position(position); // rewind so the content parser also receives the footer bytes
        _chunk_parser.getContentParser().parseData(input, _footer_parser.isHeaderComplete( ));
      }
    }
  }

  @Override public boolean isComplete() {
    return _chunks_complete && _footer_parser.isHeaderComplete();
  }

  @Override
  public int estimateRemainingBytes() {
    // -3 means the footer length is not known yet.
    if( _chunks_complete ) return _footer_parser.isHeaderComplete( ) ? 0 : -3;
    else return _chunk_parser.estimateRemainingBytes( );
  }

  @Override public boolean isContentRaw() {
    return !isDechunking();
  }

  public boolean isDechunking() {
    ContentParser content_parser = _chunk_parser.getContentParser();
    ByteArrayBuffer cpb = null;
    if( null!=content_parser ) {
      cpb = content_parser.peekContentBuffer();
    }
    // Dechunking unless the content parser's buffer is the very object the chunk parser writes
    // into; a null content buffer counts as dechunking.
    return ( null==cpb || cpb!=_chunk_parser.peekChunkBuffer() );
  }

  /**
   * Convenience method which applies the chunked transfer-decoding algorithm to a byte array and returns the result in a ByteArrayBuffer.
   * This wraps BodyParserChunked and ContentSavingParser and feeds the given data buffer into a new instance of BodyParserChunked in-turn.
   * @param data The source data for decoding.
   * @param length The exact number of bytes to feed to the decoder from the data buffer. Note that the size of the data buffer may be larger than this.
   * @return The content buffer of the ContentSavingParser holding the chunk-decoded data.
   */
  static public ByteArrayBuffer unchunkData(byte[] data, int length) {
    BodyParserChunked parser = new BodyParserChunked();
    ContentParser cparser = new ContentSavingParser();
    parser.setContentParser(cparser);
    try {
      ParserUtils.feedParser(parser, null, data, length, 1000);
    } catch( ParsingException pe ) {
      System.out.println(pe);
    }
    return cparser.peekContentBuffer();
  }

  private ChunkParser _chunk_parser = new ChunkParser();
  private HeaderParser _footer_parser = new HeaderParser();
  private boolean _chunks_complete = false;
}
