package com.dalvinia.net.http.parsing;

/**
 * Implementations may return a negative value when the count is unknown; the chunked parsers
 * return -3.
 */
public interface BodyParser extends Parser {
  public void reset();
  public boolean isComplete();
  public ContentParser getContentParser();
  public void setContentParser(ContentParser parser);
  public boolean isContentRaw(); // returns true if getContentBuffer() will return raw, unedited bytes; false if content will be processed or changed by calls to getContentBuffer()
  public int estimateRemainingBytes();
}
