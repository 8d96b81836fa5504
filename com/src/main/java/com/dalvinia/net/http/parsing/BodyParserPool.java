package com.dalvinia.net.http.parsing;

import com.aldelix.util.ByteArrayUtils;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HeaderSetMap;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.HttpRequest;

import java.util.ArrayList;

// TODO: add support for individual limits by body type
public class BodyParserPool {
  /* body parser config options */
  public BodyParserPool(int byte_count_for_decompress) {
    this(new ContentParserFactory(byte_count_for_decompress));
  }

  public BodyParserPool(ContentParserFactory factory) {
    // Fail at construction rather than on the first getParser call.
    if( null==factory ) throw new NullPointerException("Content Parser Factory required");
    _content_parsers = factory;
  }

  /**
   * Equivalent BodyParserFactory.createParserFor(), except it allows you to share the non-trivial GZip (and other) decompression parsers.
   * @param message The http request or response containing the body headers.
   * @param idempotent For requests only, indicates whether or not the request is idempotent. Specifying false means to expect a server response to this request, which
   * with HTTP 1.1 creates ambiguity about the message framing. Specifying true means you don't care about the idempotency of the request.
   * @param auto_decompress Indicates if we want to automatically execute any Content-Encoding (such as gzip) decompression without having to call getContentBuffer().
   * @return A body parser instance or null if there is no message body given the request or response headers.
   * @throws ParsingException
   */
  public BodyParser getParser(HttpMessage message, boolean idempotent, boolean auto_decompress) throws ParsingException {
    return getParser(message, null, idempotent, auto_decompress);
  }

  /**
   * Equivalent BodyParserFactory.createParserFor(), except it allows you to share the non-trivial GZip (and other) decompression parsers.
   * @param message The http request or response containing the body headers.
   * @param idempotent For requests only, indicates whether or not the request is idempotent. Specifying false means to expect a server response to this request, which
   * with HTTP 1.1 creates ambiguity about the message framing. Specifying true means you don't care about the idempotency of the request.
   * @param auto_decompress Indicates if we want to automatically execute any Content-Encoding (such as gzip) decompression without having to call getContentBuffer().
   * @return A body parser instance or null if there is no message body given the request or response headers.
   * @throws ParsingException
   */
  public BodyParser getParser(HttpMessage message, HttpRequest request, boolean idempotent, boolean auto_decompress) throws ParsingException {
    BodyParser parser = null;

    // The headers decide the framing: chunked, Content-Length, or end of stream.
    Class parser_class = BodyParserFactory.determineParserType(message, request);
    if( parser_class==BodyParserChunked.class ) {
      // chunked bodies
      int cc = _chunked_parsers.size();
      if( cc>0 ) {
        // Take from the end so ArrayList removal does not shift elements.
        parser = _chunked_parsers.remove(cc-1);
      } else {
        parser = BodyParserFactory.createParser(BodyParserChunked.class, message, idempotent, auto_decompress);
      }

      // unencoded bodies with pre-defined size
    } else if( parser_class==BodyParserUnencoded.class ) {
      int cc = _unencoded_parsers.size();
      if( cc>0 ) {
        HeaderSet hset = message.getHeaders();
        HeaderSetMap map = hset.getMap();
        // A pooled parser bypasses the factory, so Content-Length is read here.
        int content_length_index = map.findHeaderIndex(HeaderID.CONTENT_LENGTH);
        int vstart = map.getHeaderValueIndex(content_length_index);
        int vlen = map.getHeaderValueLength(content_length_index);
        int body_length = ByteArrayUtils.parseIntegerValue(hset.peekBytes( ), vstart, vlen);
        // A zero-length body needs no parser; null matches the "no message body" return.
        if( 0==body_length ) return null;
        BodyParserUnencoded unparser = (BodyParserUnencoded)_unencoded_parsers.remove(cc-1);
        // setExpectedBodyLength calls suggestRawContentSize on the content parser, and a returned
        // parser has had its content parser cleared.
        _content_parsers.configureParserFor(unparser, message, idempotent, auto_decompress); // content parser must be set before the expected body length is passed to it
        unparser.setExpectedBodyLength(body_length);
        parser = unparser;
      }

      // bodies terminated by closing connection
    } else if( parser_class==BodyParserEOS.class ) {
      int cc = _eos_parsers.size();
      if( cc>0 ) {
        parser = _eos_parsers.remove(cc-1);
      }

    }

    // Reached when nothing was pooled or the type is not pooled.
    if( null==parser ) {
      parser = BodyParserFactory.createParser(parser_class, message, idempotent, auto_decompress);
    }

    // Every parser handed out, new or pooled, gets its content parser from the factory.
    _content_parsers.configureParserFor(parser, message, idempotent, auto_decompress);
    return parser;
  }

  public void returnParser(BodyParser parser) {
    ContentParser content_parser = parser.getContentParser();
    Class parser_class = parser.getClass();
    if( null!=content_parser ) {
      // Check isDechunking while the content parser is still attached. The check compares against
      // that parser's buffer.
      if( BodyParserChunked.class.isAssignableFrom(parser_class) ) {
        BodyParserChunked bpcp = ((BodyParserChunked)parser);
        if( !bpcp.isDechunking() ) {
          bpcp.setChunkBuffer(null); // so we don't keep the buffer shared with the content parser
        }
      }
      parser.setContentParser(null);
      // Recycle only after detaching, so the pooled body parser keeps no reference to a content
      // parser that may be handed out again.
      _content_parsers.recycle(content_parser);
    }
    // Reset before pooling; a BodyParserUnencoded returns to length 0 and needs
    // setExpectedBodyLength again.
    parser.reset();

    // Exact class match, so subclasses are not pooled and getParser never reuses them.
    if( parser_class==BodyParserChunked.class ) {
      _chunked_parsers.add(parser);
    } else if( parser_class==BodyParserUnencoded.class ) {
      _unencoded_parsers.add(parser);
    } else if( parser_class==BodyParserEOS.class ) {
      _eos_parsers.add(parser);
    }

  }

  private final ArrayList<BodyParser> _chunked_parsers = new ArrayList<BodyParser>();
  private final ArrayList<BodyParser> _unencoded_parsers = new ArrayList<BodyParser>();
  private final ArrayList<BodyParser> _eos_parsers = new ArrayList<BodyParser>();
  private final ContentParserFactory _content_parsers;
}
