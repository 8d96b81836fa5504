package com.dalvinia.net.http.parsing;

import com.dalvinia.util.ByteArrayBuffer;

import java.nio.ByteBuffer;

/**
 * A ContentDiscardingParser is a class that only counts
 * the bytes passed through it and disregards the content.
 */

public class ContentDiscardingParser implements ContentParser
  {
    /**
     * Counts raw bytes across calls until reset; it is the only state this parser keeps.
     */
    private int _content_length;
    
    public ContentDiscardingParser()
      {
        reset();
      }
    
    public void parseData(ByteBuffer b, boolean stream_end) throws ParsingException
      {
        parseData(b);
      }
    
    public ByteArrayBuffer peekContentBuffer()
      {
        // This parser does not save content, so it cannot possibly have any.
        
        return null;
      }
    
    public ByteArrayBuffer takeContentBuffer()
      {
        return null;
      }
    
    public void reset()
      {
        _content_length = 0;
      }
    
    public void parseData(ByteBuffer b)
      {
        _content_length += b.remaining();
        // All input is marked as consumed, which lets callers that loop on remaining bytes move
        // forward.
        b.position(b.limit());
      }
      
    public int getRawContentLength()
      {
        return _content_length;
      }

    public void suggestRawContentSize(int size)
      {
        // This parser does not manage its own memory, so there's nothing to do here
      }

    public int getDecodedContentLength()
    {
    	// No content is kept, so the decoded length is always zero.
    	return 0;
    }
  }
