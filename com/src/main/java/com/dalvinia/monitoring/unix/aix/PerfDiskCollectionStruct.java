/*
 * Native buffer with one fixed-size record per disk. The count comes from the native
 * countStructures when the single-argument constructor runs and fixes the buffer size; reload
 * fills it.
 */
package com.dalvinia.monitoring.unix.aix;

import java.io.IOException;

class PerfDiskCollectionStruct extends NativeAixStruct
{
  public PerfDiskCollectionStruct(int structure_size) throws IOException
  {
    this(structure_size, countStructures(structure_size));
  }
  
  public PerfDiskCollectionStruct(int structure_size, int structure_count)
  {
    super(structure_size, structure_count);
  }

  protected PerfDiskCollectionStruct(PerfDiskCollectionStruct that)
  {
    super(that);
  }

  @Override
  public AixStruct cloneState()
  {
    // The clone reuses the count instead of asking the native side again.
    return new PerfDiskCollectionStruct(this);
  }

  public native void reload() throws IOException;
  public static native int countStructures(int structure_size) throws IOException;
}
