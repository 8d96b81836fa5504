package com.aldelix.trainer.model;

import java.io.IOException;

/**
 * Thrown when a repository file was written by a version of the program too old for this one to
 * read.
 */
public class ObsoleteVersionException extends IOException
{
  private static final long serialVersionUID = -2750330195528184466L;

  /**
   * As an IOException it reaches callers through the same paths as other read failures.
   */
  public ObsoleteVersionException()
  {
    super("The file was written by a version of the program that is no longer supported");
  }
}
