/*
 * Writes each parsing event to a PrintStream as it arrives: start-line and header bytes with an
 * "S> " or "H> " prefix, and the header, body-chunk and body sizes as text lines.
 */
package com.dalvinia.net.http.parsing;

import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.StartLine;

import java.io.PrintStream;
import java.nio.ByteBuffer;

public class LoggingParserListener
implements ParserListener
{
  public LoggingParserListener(PrintStream log_output)
  {
    _log_output = log_output;
  }

  public void startLineParsed(StartLine start_line, byte[] data, int size)
  {
    _log_output.print("S> ");
    // Decodes the first size bytes with the platform default charset and adds no newline after
    // them.
    _log_output.print(new String(data, 0, size));
  }

  public void headerParsed(byte[] header, int size, int end_offset)
  {
    _log_output.print("H> ");
    // The second argument is used as the offset and the third as the count, matching the name
    // index and length in ParserListener.headerParsed.
    _log_output.print(new String(header, size, end_offset));
  }

  public void headersComplete(HeaderSet headers, byte[] data, int size)
  {
    _log_output.println("   header length is " + size + " bytes");
  }

  public void bodyRawBytesParsed(ByteBuffer buffer)
  {
    // Reports the bytes between the buffer's position and limit at the moment of the call.
    _log_output.println("   read " + buffer.remaining() + " bytes of the body");
  }

  public void bodyComplete(byte[] body, int size)
  {
    _log_output.println("   body length is " + size + " bytes");
  }

  private PrintStream _log_output;
}
