/*
 * Maps a named part as two ranges in a byte array: the name in the inherited _start and _length,
 * and the value in _file_start and _file_length, which the value getters return.
 */
package com.dalvinia.net.http.parsing;

public class PartField 
extends ByteArrayMappedField
{
  public PartField(int name_index, int name_length, int value_index, int value_length)
  {
    _start  = name_index;
    _length = name_length;
    
    _file_start  = value_index;
    _file_length = value_length;
  }
  
  public int getFieldValueStart()
  {
    return(_file_start);
  }
  
  public int getFieldValueLength()
  {
    return(_file_length);
  }
  
  private int _file_start;
  private int _file_length;
}
