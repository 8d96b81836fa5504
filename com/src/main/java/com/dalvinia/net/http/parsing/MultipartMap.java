/*
 * Collects the parts found in a multipart body, in the order addPart is called, together with the
 * body bytes and length they index into.
 */
package com.dalvinia.net.http.parsing;

import java.util.ArrayList;
import java.util.List;

public class MultipartMap
{
  public MultipartMap(byte[] source, int length)
  {
    _content = source;
    _length  = length;
    
  } // end constructor
  
  public int getNumberParts()
  {
    return(_parts.size());
  }
  
  public MultipartPart getPart(int index)
  {
    return(_parts.get(index));
  }
  
  public void addPart(MultipartPart part)
  {
    _parts.add(part);
  }
  
  public List<MultipartPart> getParts()
  {
    // Returns the internal list itself, so changes made through it change this map.
    return(_parts);
  }
  
  private byte[] _content;
  private int _length;
  
  private List<MultipartPart> _parts = new ArrayList<>();
}
