/*
 * Signals that a transform could not process its input. Because it extends ParsingException,
 * handlers for parsing errors also catch transform failures.
 */
package com.dalvinia.trainer.playback.datasource2.transforms;

import com.dalvinia.net.http.parsing.ParsingException;

public class TransformationException
extends ParsingException
{
  public TransformationException(final String message)
  {
    super(message);
  }


  public TransformationException(final Throwable cause)
  {
    super(cause);
  }


  public TransformationException(final String message, final Throwable cause)
  {
    super(message, cause);
  }


  private static final long serialVersionUID = 6160804302544808159L;
}
