/*
 * Native buffer holding one fixed-size record per processor. The single-argument constructor asks
 * countStructures how many records of that size exist and sizes the buffer to match once; reload
 * then fills it.
 */
package com.dalvinia.monitoring.unix.aix;

import java.io.IOException;

class PerfCpuCollectionStruct extends NativeAixStruct
{
  public PerfCpuCollectionStruct(int structure_size) throws IOException
  {
    this(structure_size, countStructures(structure_size));
  }

  public PerfCpuCollectionStruct(int structure_size, int structure_count)
  {
    super(structure_size, structure_count);
  }

  protected PerfCpuCollectionStruct(PerfCpuCollectionStruct that)
  {
    super(that);
  }

  @Override
  public AixStruct cloneState()
  {
    // The clone copies the record count instead of counting again.
    return new PerfCpuCollectionStruct(this);
  }

  public native void reload() throws IOException;
  public static native int countStructures(int structure_size) throws IOException;
}
