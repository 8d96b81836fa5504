/*
 * Fixed-size buffer for partition-wide performance data: the native reload fills it, and
 * cloneState gives an empty struct of the same size.
 */
package com.dalvinia.monitoring.unix.aix;

import java.io.IOException;

class PerfPartitionStruct extends NativeAixStruct
{
    public PerfPartitionStruct(int structure_size)
    {
        super(structure_size);
    }

    @Override
    public AixStruct cloneState()
    {
        return new PerfPartitionStruct(getSizePerStructure());
    }

    @Override
    public native void reload() throws IOException;
}
