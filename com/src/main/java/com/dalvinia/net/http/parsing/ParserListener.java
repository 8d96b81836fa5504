package com.dalvinia.net.http.parsing;

import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.StartLine;

import java.nio.ByteBuffer;

/**
 * This class is an interface for the type of objects who wish to *listen* 
 * to events regarding an HTTP message.  For an example, view the
 * LoggingParserListener, which is used to monitor (log) the state
 * of the HTTP message parsing process.  It can be used to help
 * keep track of what the parser is doing.
 *
 */

public interface ParserListener
{
  /**
   * These are callbacks a listener receives as an HTTP message is parsed.
   */
  public void startLineParsed(StartLine start_line, byte[] input, int length);
  public void headerParsed(byte[] input, int name_index, int name_length);
  public void headersComplete(HeaderSet headers, byte[] input, int length);
  public void bodyRawBytesParsed(ByteBuffer input);
  public void bodyComplete(byte[] body, int length);
} // end interface ParserListener
