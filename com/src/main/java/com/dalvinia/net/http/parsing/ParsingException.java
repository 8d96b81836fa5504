/*
 * Checked exception thrown by this package's parsers on invalid input; it can carry a message, an
 * underlying cause, or both.
 */
package com.dalvinia.net.http.parsing;

public class ParsingException
extends Exception
{
  public ParsingException(String detail_message)
  {
    super(detail_message);
  }

  public ParsingException(Throwable original_exception)
  {
    super(original_exception);
  }

  public ParsingException(String detail_message, Throwable original_exception)
  {
    super(detail_message, original_exception);
  }

  private static final long serialVersionUID = 2598038374499838518L;

} // end class ParsingException
