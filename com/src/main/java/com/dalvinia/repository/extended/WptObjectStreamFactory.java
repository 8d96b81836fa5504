package com.dalvinia.repository.extended;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Returns plain object streams, not the Extended subclasses, so no item references are collected.
 */
public class WptObjectStreamFactory
{
  /**
   * Creates an instream for the WPT repository.
   */
  public ObjectInputStream createInstream(InputStream in)
  throws IOException
  {
    // The constructor reads the stream header, so this blocks until that header arrives.
    return(new ObjectInputStream(in));
  }
  
  /**
   * Creates an outstream for the WPT repository.
   */
  public ObjectOutputStream createOutstream(OutputStream out)
  throws IOException
  {
    return(new ObjectOutputStream(out));
  }
}
