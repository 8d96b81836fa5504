/*
 * Native single-record buffer for the total-CPU sample; a clone gets its own record of the same
 * size.
 */
package com.dalvinia.monitoring.unix.aix;

import java.io.IOException;

class PerfCpuStruct extends NativeAixStruct
{
  public PerfCpuStruct(int struct_size)
  {
    super(struct_size);
  }

  @Override
  public AixStruct cloneState()
  {
    return new PerfCpuStruct(getSizePerStructure());
  }

  public native void reload() throws IOException;
}
