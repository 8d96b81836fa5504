package com.dalvinia.net.http.parsing;

import java.nio.ByteBuffer;

/**
 * A parser that consumes bytes pushed in from a buffer.
 */
public interface Parser
{
  /**
   * The methods called during parsing can throw exceptions to indicate
   * that they found something that is not valid.
   */

  public void parseData(ByteBuffer buffer) throws ParsingException;

} // end interface Parser
