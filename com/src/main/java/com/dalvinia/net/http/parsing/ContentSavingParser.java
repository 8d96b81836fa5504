/*
 * Keeps every byte it is given, unchanged, in one growing buffer, so its raw and decoded lengths
 * are always the same; a size hint lets it reserve room before data arrives.
 */
package com.dalvinia.net.http.parsing;

import com.aldelix.util.ByteArrayUtils;
import com.dalvinia.util.ByteArrayBuffer;

import java.nio.ByteBuffer;

public class ContentSavingParser implements ContentParser
  {
    protected int _suggested_capacity;
    
    public ContentSavingParser()
      {
        reset();
      }
    
    public void reset()
      {
        _suggested_capacity = -1;
        _content_buffer.clear();
      }
    
    public void parseData(ByteBuffer b, boolean stream_end) throws ParsingException
      {
        parseData(b);
      }
    
    protected void prepParse(int arriving_data)
      {
        // Asks for the larger of the hint and the stored data plus the arriving bytes, e.g. hint
        // 4096, 100 stored, 50 arriving gives max(4096, 150) = 4096.
        _content_buffer.ensureAvailableCapacity(
            Math.max(_suggested_capacity, _content_buffer.getDataLength() + arriving_data));
      }
    
    public void parseData(ByteBuffer b) throws ParsingException
      {
        prepParse(b.remaining());
        _content_buffer.readBytes(b);
      }
    
    public ByteArrayBuffer peekContentBuffer()
      {
        return _content_buffer;
      }
    
    public ByteArrayBuffer takeContentBuffer()
      {
        // Hands the array and data length to a new buffer, then points the parser's buffer at an
        // empty array so it no longer refers to the content given away.
        ByteArrayBuffer buf = new ByteArrayBuffer(_content_buffer.peekByteArray(), _content_buffer.getDataLength());
        _content_buffer.wrap(ByteArrayUtils.EMPTY_DATA); 
        return buf;
      }
         
    public int getRawContentLength()
      {
        return getDecodedContentLength();
      }
    
    public int getDecodedContentLength()
      {
        return _content_buffer.getDataLength();
      }
    
    public void suggestRawContentSize(int size)
      {
        // Only ever raises the hint, so the largest suggestion wins; reset puts it back to -1,
        // which never wins in prepParse.
        if (size > _suggested_capacity) _suggested_capacity = size;
      }
    
    protected final ByteArrayBuffer _content_buffer = new ByteArrayBuffer(ByteArrayUtils.EMPTY_DATA);
    public static final int DEFAULT_CONTENT_BUFFER_SIZE = 1536;
  }
