package com.aldelix.trainer.model;

import java.io.IOException;

/**
 * Thrown when a repository file was written by a newer version of the program than this one can
 * read.
 */
public class FutureVersionException extends IOException
{
  private static final long serialVersionUID = 4150927716620483917L;

  /**
   * The message is fixed; callers cannot supply their own text.
   */
  public FutureVersionException()
  {
    super("The file was written by a newer version of the program");
  }
}
