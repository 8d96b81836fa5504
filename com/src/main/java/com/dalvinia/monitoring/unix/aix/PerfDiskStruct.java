/*
 * Native single-record buffer for the combined disk sample; a clone allocates its own record of
 * equal size.
 */
package com.dalvinia.monitoring.unix.aix;

import java.io.IOException;

class PerfDiskStruct extends NativeAixStruct
{
  public PerfDiskStruct(int struct_size)
  {
    super(struct_size);
  }

  @Override
  public AixStruct cloneState()
  {
    return new PerfDiskStruct(getSizePerStructure());
  }

  public native void reload() throws IOException;
}
