package com.dalvinia.net.http.parsing;

import java.nio.ByteBuffer;

/**
 * ParserUtils is a simple library-like class for convenience methods around
 * feeding data into parsers.
 */

public class ParserUtils
{
  /**
   * Feeds data to the parser in chunks of at most increment bytes, also capped by the buffer's
   * capacity, which is 1000 when no buffer is given.
   */
  public static void feedParser(Parser parser, ByteBuffer buffer, byte[] data, int length, int increment) throws ParsingException
  {
    if (buffer == null)
      buffer = ByteBuffer.allocate(1000);

    int init_index = 0;
    int nbytes     = 0;

    while(init_index < length)
    {
      buffer.clear();

      // An increment of 0 or less would make no progress and loop forever.
      nbytes = Math.min(Math.min(length-init_index, buffer.remaining()), increment);
      buffer.put(data, init_index, nbytes);
      buffer.flip();

      parser.parseData(buffer);

      // Each chunk must be consumed in full; leftover bytes are an error.
      if (buffer.hasRemaining())
      {
        throw new ParsingException("The byte was not parsed: byte #" + (init_index+buffer.position()));
      }

      init_index += nbytes;
    }
  }

} // end class ParserUtils
