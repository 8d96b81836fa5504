/*
 * Holds one part of a multipart body as a start and length inside a shared byte array, and answers
 * questions about that part's headers and content. getHeaderMap parses the headers lazily on first
 * need, caches the map and fills in the content range. Every accessor of content or header data
 * calls it first, either directly or through getAttributeMap. Header value offsets in that map are
 * relative to the part start, so _start is added before _part is read.
 */
package com.dalvinia.net.http.parsing;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSetMap;

import java.nio.ByteBuffer;

public class MultipartPart
{
  /**
   * The array is stored, not copied, and start and length bound the whole part, headers included.
   */
  public MultipartPart(byte[] encapsulated_part, int start_index, int length)
  {
    _part   = encapsulated_part;
    _start  = start_index;
    _length = length;
  }
  
  public int getStart()
  {
    return(_start);
  }
  
  public int getLength()
  {
    return(_length);
  }
  
  public int getPartContentStart()
  {
    // Called only so that _content_start is set; the returned map is not used here.
    getHeaderMap();
    return(_content_start);
  }
  
  public int getPartContentLength()
  {
    getHeaderMap();
    return(_content_length);
  }
  
  public byte[] peekPart()
  {
    return(_part);
  }
  
  public String getPartContentAsString()
  {
    getHeaderMap();
    // Decodes the content bytes with the platform default charset.
    return(new String(_part, _content_start, _content_length));
  }
  
  public String getName()
  {
    HeaderValueAttributesMap attr_map = getAttributeMap(HeaderID.CONTENT_DISPOSITION);
    
    // A part with no Content-Disposition header has no name, so null is returned.
    if(attr_map == null)
      return(null);
    
    return(attr_map.getDetailValue(NAME));
  }
  
  private HeaderValueAttributesMap getAttributeMap(HeaderID content_disposition)
  {
    HeaderSetMap header_map  = getHeaderMap();
    int          header_subscript = header_map.findHeaderIndex(content_disposition);
    
    // findHeaderIndex gives -1 for an absent header, which becomes null here.
    if(header_subscript == -1)
      return(null);
    
    // The value index in the map is relative to the part, so _start is added to address the shared
    // array.
    return(new HeaderValueAttributesMap(_part, _start + header_map.getHeaderValueIndex(header_subscript), header_map.getHeaderValueLength(header_subscript)));
  }

  public int getNameStart()
  {
    HeaderValueAttributesMap attr_map = getAttributeMap(HeaderID.CONTENT_DISPOSITION);
    
    if(attr_map != null)
    {
      // A Content-Disposition header wins even when it has no name attribute; Content-ID is
      // consulted only when that header is missing.
      return(attr_map.getDetailValueStart(NAME));
    }
    
    HeaderSetMap header_map = getHeaderMap();
    int header_subscript = header_map.findHeaderIndex(HeaderID.CONTENT_ID);
    
    if(header_subscript == -1)
    {
      // -1 means the part has neither a Content-Disposition nor a Content-ID header.
      return(-1);
    }
    
    return(_start + header_map.getHeaderValueIndex(header_subscript));
  }

  public int getNameLength()
  {
    HeaderValueAttributesMap attr_map = getAttributeMap(HeaderID.CONTENT_DISPOSITION);
    
    if(attr_map != null)
    {
      return(attr_map.getDetailValueLength("name"));
    }
    
    HeaderSetMap header_map = getHeaderMap();
    int header_subscript = header_map.findHeaderIndex(HeaderID.CONTENT_ID);
    
    if(header_subscript == -1)
    {
      return(-1);
    }
    
    return(header_map.getHeaderValueLength(header_subscript));
  }
  
  public String getContentType()
  {
    HeaderSetMap header_map  = getHeaderMap();
    int          header_subscript = header_map.findHeaderIndex(HeaderID.CONTENT_TYPE);
    
    if(header_subscript == -1)
      return(null);

    return(new String(_part, _start + header_map.getHeaderValueIndex(header_subscript), header_map.getHeaderValueLength(header_subscript)));
  }
  
  public String getFilename()
  {
    HeaderSetMap header_map = getHeaderMap();
    int header_subscript    = header_map.findHeaderIndex(HeaderID.CONTENT_DISPOSITION);
    
    if(header_subscript == -1)
      return(null);

    // Builds the attribute map inline, in the same way getAttributeMap does.
    return(new HeaderValueAttributesMap(_part, _start + header_map.getHeaderValueIndex(header_subscript),
                                                        header_map.getHeaderValueLength(header_subscript)).getDetailValue(FILENAME));
  }
  
  public int getFilenameStart()
  {
    HeaderValueAttributesMap attribute_map = getAttributeMap(HeaderID.CONTENT_DISPOSITION);
    
    // -1 means the part has no Content-Disposition header.
    if(attribute_map == null)
      return(-1);
    
    return(attribute_map.getDetailValueStart(FILENAME));
  }
  
  public int getFilenameLength()
  {
    HeaderValueAttributesMap attribute_map = getAttributeMap(HeaderID.CONTENT_DISPOSITION);
    
    if(attribute_map == null)
      return(-1);
    
    return(attribute_map.getDetailValueLength(FILENAME));
  }

  // Parses the part's headers one byte at a time, caching the map and
  // recording where the part content begins.
  private HeaderSetMap getHeaderMap()
  {
    // After the first call the cached map is returned, so each part is parsed at most once.
    if (_map != null)
      return(_map);
    
    HeaderParser parser = new HeaderParser();
    boolean complete = false;
    int current_offset = 0;
   
    // A one-byte buffer lets the loop know the exact byte that completes the headers. For example,
    // if the byte at offset 40 completes them, current_offset becomes 41 and the content starts at
    // _start + 41.
    ByteBuffer _buffer = ByteBuffer.allocate(1);
    
    while(!complete && (current_offset <= _length))
    {
      _buffer.clear();
      _buffer.put(_part, _start + current_offset, 1);
      _buffer.flip();
      
      try
      {
        complete = parser.parseData(_buffer);
      }
      catch(ParsingException e)
      {
        // A parse error is only logged, and the loop goes on feeding the next byte.
        Debug.log.out("MultipartPart.getHeaderMap()", e);
      }
      
      current_offset++;
      
      if(complete)
      {
        _content_start  = _start + current_offset;
        // Math.max clamps the length to zero when completion falls on or past the last byte of the
        // part.
        _content_length = Math.max(_length - current_offset, 0);
      }
    }
    
    // If the headers never complete, the parser's partial map is cached, and the content start and
    // length keep their default of zero.
    _map   = parser.peekMap();
    
    return(_map);
  }
  
  private byte[] _part;
  private int    _start;
  private int    _length;
  private int    _content_start;
  private int    _content_length;
  
  private transient HeaderSetMap _map;
  
  private static final String NAME     = "name";
  /**
   * The Content-Disposition attribute key read by the filename accessors.
   */
  public static final String FILENAME = "filename";
  
  public static boolean _debug_parse = DebugProperties.getDebugState("MultipartPart.parse"); 
 
}
