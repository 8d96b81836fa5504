package com.dalvinia.net.http.parsing;

import com.dalvinia.util.ByteArrayBuffer;

import java.nio.ByteBuffer;

/**
 * This is the core interface for parsing the data in 
 * a MessageBody. This interface is designed to implement
 * an underlying http content representation.<p>
 * 
 * Implementations are not required to be thread-safe.
 */

public interface ContentParser extends Parser
  {
    /** Parses the content artifact located within the specified byte
      * buffer's bounds. The boolean argument tells the parser whether
      * no additional data follows. */
    
    public void parseData(ByteBuffer b, boolean no_additional_data_exists)
        throws ParsingException;
        
    /**
     * Returns a reference to the parser's content buffer, in whatever state
     * it currently is, which may still be incomplete. It is the caller's
     * responsibility to know if the buffer is in a stable, full state.<p>
     * 
     * Parsers that do not save content return null.
     * 
     * @return the content buffer, or null if no content is saved.
     */
    
    public ByteArrayBuffer peekContentBuffer();
    
    /**
     * This method works similarly to peek, but hands over the content
     * to the caller, leaving the parser without it. This reduces memory
     * utilization when large buffers exist.
     */
     
    public ByteArrayBuffer takeContentBuffer();
    
    /** 
     * Retrieves the length of the raw (possibly compressed, possibly chunked) data delivered
     * to the parser.
     */
    
    public int getRawContentLength();
    
    /**
     * Retrieves the length of the content after removing any presentation descriptors
     * (such as gzip or chunking).
     */
    
    public int getDecodedContentLength();
    
    /** Provides a hint to the parser regarding the expected quantity of incoming
     * data. This call should ONLY be used to alter buffer allocation policy. Calling
     * this method in no way bounds the size of input supplied through one of the
     * parseData calls. The value reported to this method will be the raw content 
     * length, including any embedded data, if any. It is important to note that getDecodedContentLength()
     * will not return the provided size until the data is actually parsed.
     */
    
    public void suggestRawContentSize(int size);
    
    /** 
     * Reverts the internal state to the initial, pre-parsed state.
     */
    
    public void reset();
    
  }
