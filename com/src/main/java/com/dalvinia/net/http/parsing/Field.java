package com.dalvinia.net.http.parsing;

/**
 * The Field interface is a core type representing a simple
 * data artifact.
 */

public interface Field
  {
    /**
     * When this is false, the name accessors do not describe a real range.
     */
    public boolean isFieldNameValuePair();
    
    public int getFieldStart();
    
    public int getFieldLength();
    
    public int getFieldNameStart();
    
    public int getFieldNameLength();

    public boolean requiresUrlEncoding();
    
    public int getFieldValueStart();
    
    public int getFieldValueLength();
  }
