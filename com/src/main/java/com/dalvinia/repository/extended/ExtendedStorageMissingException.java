/*
 * An IOException whose message comes from the text resource
 * ExtendedStorageMissingException.message, filled with the given file's absolute path.
 */
package com.dalvinia.repository.extended;

import com.aldelix.util.TextFactory;

import java.io.File;
import java.io.IOException;

public class ExtendedStorageMissingException extends IOException
{
  private static final long serialVersionUID = -503212539354806116L;

  public ExtendedStorageMissingException(File file)
  {
    super(TextFactory.getText("ExtendedStorageMissingException.message", new Object[]{file.getAbsolutePath()}));
  }
}
