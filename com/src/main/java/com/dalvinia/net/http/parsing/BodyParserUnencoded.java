package com.dalvinia.net.http.parsing;

import java.nio.ByteBuffer;

public class BodyParserUnencoded implements BodyParser {

  public void setExpectedBodyLength(int length) {
    // The content parser must be set before this call.
    _body_length = length;
    _content_parser.suggestRawContentSize(_body_length); // lets the content parser size its buffer up front
  }

  public void reset() {
    _body_length = 0; // body length must be set to non-zero value prior to each use of this parser in order to function properly
  }

  public void parseData(ByteBuffer input) throws ParsingException {

    int orig_limit = input.limit( );
    int avail = estimateRemainingBytes();
    // Cap input at the bytes left in this body so a following message stays unread; the finally
    // restores the limit even on an exception.
    if( input.remaining( )>avail ) input.limit(input.position()+avail);
    try {
      // E.g. body 100, 60 read: avail 40; with 70 bytes available the limit allows 40 and the last
      // flag is true.
      _content_parser.parseData(input, avail==input.remaining( ));
    } finally {
      input.limit(orig_limit);
    }
  }

  public boolean isComplete() {
    return _content_parser.getRawContentLength()==_body_length;
  }

  public void setContentParser(ContentParser parser) {
    _content_parser = parser;
  }

  public ContentParser getContentParser() {
    return _content_parser;
  }

  @Override
  public int estimateRemainingBytes() {
    return _body_length-_content_parser.getRawContentLength( );
  }

  @Override
  public boolean isContentRaw() {
    return null==_content_parser || _content_parser.getClass()==ContentSavingParser.class; // raw unless a content parser other than ContentSavingParser is set
  }

  /* state */
  private int _body_length = 0;
  private ContentParser _content_parser = null;
}
