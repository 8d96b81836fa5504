package com.dalvinia.net.http.parsing;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.ByteUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.MessageBody;

/**
 * MultipartBodyParser is a comprehensive set of services to handle
 * multi-part content in HTTP, such as MIME multipart data or HTTP 
 * POST messages with file uploads.
 *
 */

public class MultipartBodyParser
{
  /**
   * Reads the boundary detail of the Content-Type header and maps the body with it.
   */
  public static MultipartMap mapParts(HttpMessage message) throws ParsingException
  {
    HeaderSet headers = message.getHeaders();
    int header_index = headers.findHeaderByID(HeaderID.CONTENT_TYPE);
    HeaderValueAttributesMap map = new HeaderValueAttributesMap(headers.peekBytes(),
                                                          headers.getHeaderValueStart(header_index),
                                                          headers.getHeaderValueLength(header_index));

    byte[] boundary = map.getDetailValueBytes(map.findDetail("boundary"));

    return(MultipartBodyParser.mapParts(message.getBody(), boundary));
  }

  public static MultipartMap mapParts(MessageBody body, byte[] boundary)
      throws ParsingException
  {
    byte[] body_bytes           = body.peekBytes();
    int    body_bytes_length    = body.getLength();
    // Delimiters in the body are "--" plus the boundary.
    byte[] main_boundary_bytes  = createMainBoundary(boundary);
    int    current_index        = 0;
    int    next_current_index   = -1;
    int    part_start_index     = -1;
    int    part_end_index       = -1;

    if (_debug_progress)
      Debug.log.out("MultipartBodyParser.mapParts() - main boundary is " + new String(boundary));

    // Create a MultipartMap
    //
    MultipartMap map = new MultipartMap(body_bytes, body_bytes_length);

    // Find the first instance of the boundary, advancing the current 
    // index.  If the boundary doesn't follow whitespace, throw an
    // exception.
    //
    current_index = ByteArrayUtils.findSubarray(body_bytes, current_index,
                                             body_bytes_length, main_boundary_bytes);

    // With no boundary found, the map comes back empty rather than an error being thrown.
    if (current_index < 0)
      return(map);

    // Only whitespace may come before the first delimiter; anything else is rejected.
    for (int i = current_index-1; i >= 0; i--)
      if (!ByteUtils.isWhitespace(body_bytes[i]))
      {
        throw new ParsingException("The first boundary must be at the beginning of the content");
      }

    // Find the index of the start and the end of the contents of the part
    //
    TerminationDetector detector = new TerminationDetector();

    // Running past the end, such as a missing closing delimiter or a truncated line, shows up as
    // an index exception and becomes a ParsingException.
    try
    {
      do
      {
        detector.reset(); // reset for next iteration

        // Get the beginning of the part
        //
        part_start_index = current_index + main_boundary_bytes.length;

        // Skip to the end of the line terminator that follows the boundary
        //
        while(!detector.isTerminatorDetected(body_bytes[part_start_index]))
          part_start_index++;

        // When the terminator's last byte is extra, the index already sits past the terminator.
        if(!detector.isLastByteExtra())
          part_start_index++;

        // Find the next boundary to locate the end of the part
        //
        next_current_index = ByteArrayUtils.findSubarray(body_bytes, part_start_index,
                                                      body_bytes_length - part_start_index, main_boundary_bytes);
        // With no next delimiter this is -1, and the read at -2 throws, which is reported as
        // content ending past its end.
        part_end_index = next_current_index;

        // Walking back from the next boundary, trim off the line terminator.
        //
        detector.reset();
        // Walk back over the CRLF before the delimiter, so it is not counted in the part's
        // content.
        while(!detector.isTerminatorDetected(body_bytes[part_end_index-1]))
          part_end_index--;

        if(!detector.isLastByteExtra())
          part_end_index--;

        // Map a part
        //
        map.addPart(parsePart(body_bytes, part_start_index, part_end_index));

        // A delimiter followed by "--" closes the body and ends the loop.
        current_index = next_current_index;
      }
      while (!ByteArrayUtils.startsWith(body_bytes, next_current_index + main_boundary_bytes.length, DASH_DASH));
    }
    catch (ArrayIndexOutOfBoundsException oob_e)
    {
      ParsingException pe = new ParsingException("Past the end of the content looking for boundary end");
      pe.initCause(oob_e);

      throw(pe);
    }

    return(map);
  } // end mapParts()

  private static MultipartPart parsePart(byte[] multipart_data, int start_index, int end_index)
  {
    if (_debug_progress)
      Debug.log.out("MultipartBodyParser.parsePart() - creating part: start=" + start_index + ", length=" + (end_index - start_index));

    return(new MultipartPart(multipart_data, start_index, end_index-start_index));
  }

  private static byte[] createMainBoundary(byte[] boundary)
  {
    return(ByteArrayUtils.join(new byte[][]{DASH_DASH, boundary}));
  }

  private final static byte[] DASH_DASH = new byte[]
    {
      '-','-'
    };

  public static boolean _debug_progress = DebugProperties.getDebugState("MultipartBodyParser.progress");

} // end class MultipartBodyParser
