package com.dalvinia.monitoring.unix.aix;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A struct used to collect a sample of stats from the AIX OS.  A structure may have multiple implementations that
 * are used for testing vs. regular monitoring (see {@link NativeAixStruct} for example).
 * 
 */
public interface AixStruct
{
  /**
   * Get a ByteBuffer for accessing the stat values stored in this struct.
   * 
   * @return  a ByteBuffer over the struct data, or null if nothing has been loaded yet
   */
  ByteBuffer getBuffer();

  /**
   * Reload the byte data in this struct.
   * 
   * @throws IOException  if there is an IO error that prevents reading the struct's data
   */
  void reload() throws IOException;

  /**
   * Make a new struct that reads the same data source as this struct, but keeps its own state.
   * 
   * @return  a non-null copy of this struct
   */
  AixStruct cloneState();
}
