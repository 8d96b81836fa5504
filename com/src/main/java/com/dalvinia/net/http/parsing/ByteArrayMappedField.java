package com.dalvinia.net.http.parsing;

/**
 * Name range equals the whole field range here; subclasses supply the value offsets.
 */
public abstract class ByteArrayMappedField implements Field {

  /**
   * @see Field
   */
  public boolean isFieldNameValuePair() { return true; }

  /**
   * @see Field
   */
  public int getFieldStart() { return _start; }

  /**
   * @see Field
   */
  abstract public int getFieldValueStart();

  /**
   * @see Field
   */
  public int getFieldLength() { return _length; }

  /**
   * @see Field
   */
  public int getFieldNameStart() { return _start; }

  /**
   * @see Field
   */
  public int getFieldNameLength() { return _length; }

  /**
   * @see Field
   */
  abstract public int getFieldValueLength();

  /**
   * @see Field
   */
  public boolean requiresUrlEncoding() { return false; }

  protected int _start;
  protected int _length;
}
