/*
 * Native single-record buffer for the total-memory sample; a clone gets a separate record of the
 * same size.
 */
package com.dalvinia.monitoring.unix.aix;

import java.io.IOException;

class PerfMemoryStruct extends NativeAixStruct
{
  public PerfMemoryStruct(int structure_size)
  {
    super(structure_size);
  }

  @Override
  public AixStruct cloneState()
  {
    return new PerfMemoryStruct(getSizePerStructure());
  }

  public native void reload() throws IOException;
}
