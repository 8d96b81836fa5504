/*
 * Native single-record buffer for the total network-interface sample; a clone allocates its own
 * record of equal size.
 */
package com.dalvinia.monitoring.unix.aix;

import java.io.IOException;

class PerfNetinterfaceStruct extends NativeAixStruct
{
  public PerfNetinterfaceStruct(int struct_size)
  {
    super(struct_size);
  }

  @Override
  public AixStruct cloneState()
  {
    return new PerfNetinterfaceStruct(getSizePerStructure());
  }

  public native void reload() throws IOException;
}
