/*
 * Describes a nameless field whose value starts at offset 0 and covers the given length, so the
 * name start is -1 and the name length is 0.
 */
package com.dalvinia.net.http.parsing;

public class CumulativeBodyField extends ByteArrayMappedField
  {
    public CumulativeBodyField(int length)
    {
        this._start = 0;
        this._length = length;
    }
    
    public int getFieldValueStart()
    {
        return _start;
    }

    public int getFieldValueLength()
    {
        return _length;
    }

    public int getFieldNameStart()
    {
        return -1;
    }
    
    public int getFieldNameLength()
    {
        return 0;
    }

    public boolean isFieldNameValuePair()
    {
        return false;
    }
  }
