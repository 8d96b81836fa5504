/*
 * Parses a body that ends only when its input ends: each parseData call hands all its input
 * straight to the content parser, and this parser never reports itself complete.
 */
package com.dalvinia.net.http.parsing;

import com.dalvinia.util.ByteArrayBuffer;

import java.nio.ByteBuffer;

public class BodyParserEOS implements BodyParser {

  public void reset() {
  }

  public void parseData(ByteBuffer input) throws ParsingException {
    // The content parser must be set first. Because isComplete() is always false, the content
    // parser is never told that this input is the last.
    _content_parser.parseData(input, isComplete());
  }

  public void setContentParser(ContentParser parser) {
    _content_parser = parser;
  }

  public ContentParser getContentParser() {
    return _content_parser;
  }

  public boolean isComplete() {
    return false;
  }

  public ByteArrayBuffer peekContentBuffer() {
    return _content_parser.peekContentBuffer();
  }

  public int getBodyLength() {
    return _content_parser.getDecodedContentLength();
  }

  @Override
  public int estimateRemainingBytes() {
    return HttpParser.EST_ALL_REMAINING;
  }

  @Override
  public boolean isContentRaw() {
    return null==_content_parser || _content_parser.getClass()==ContentSavingParser.class; // raw unless a content parser other than ContentSavingParser is set
  }

  private ContentParser _content_parser = null;

}
