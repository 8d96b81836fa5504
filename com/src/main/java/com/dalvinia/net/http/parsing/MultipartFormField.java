/*
 * Maps a multipart form field as two ranges in a byte array: the name in the inherited _start and
 * _length, the value in this class's own fields.
 */
package com.dalvinia.net.http.parsing;

public class MultipartFormField 
extends FormField
{
  public MultipartFormField(int name_index, int name_length, int value_index, int value_length)
  {
    // The third superclass argument is passed as zero, and the value range is kept in this class's
    // own fields instead.
    super(name_index, name_length, 0);
    
    _value_start  = value_index;
    _value_length = value_length;
    
  } // end constructor()

  public boolean isFieldNameValuePair()
  {
    return(true);
  }

  /**
   * getFieldStart and getFieldLength report the value range, just as getFieldValueStart and
   * getFieldValueLength do.
   */
  public int getFieldStart()
  {
    return(_value_start);
  }

  public int getFieldLength()
  {
    return(_value_length);
  }

  public int getFieldNameStart()
  {
    return(_start);
  }

  public int getFieldNameLength()
  {
    return(_length);
  }

  public int getFieldValueStart()
  {
    return(_value_start);
  }

  public int getFieldValueLength()
  {
    return(_value_length);
  }

  public boolean requiresUrlEncoding()
  {
    // MultipartMIME items do not require URL encoding.
    //
    return(false);
  }

  private int _value_start;
  private int _value_length;

} // end class MultipartFormField
