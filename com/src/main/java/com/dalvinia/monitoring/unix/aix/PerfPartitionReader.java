package com.dalvinia.monitoring.unix.aix;

import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.unix.CounterBehavior;
import com.dalvinia.monitoring.unix.LinuxRawCounter;

import java.nio.ByteBuffer;
import java.nio.LongBuffer;

class PerfPartitionReader extends AixStructReader
{
    //VERIFY: these numbers are based on tests on one AIX system.  Might not be right on other systems
    private static final int EXPECTED_STRUCTURE_SIZE = 432;
    
    public PerfPartitionReader()
    {
        // The expected size is checked by the native struct; a system with a different layout
        // gives a different size.
        this(new PerfPartitionStruct(EXPECTED_STRUCTURE_SIZE));
    }
    
    public PerfPartitionReader(AixStruct struct)
    {
        super(struct,
                new CounterBehavior(LinuxRawCounter.VirtualCpusOnline, false, 32),
                new CounterBehavior(LinuxRawCounter.PhysicalCpuEntitlement, false, 32),
                new CounterBehavior(LinuxRawCounter.PhysicalCpuIdle, true, 64),
                new CounterBehavior(LinuxRawCounter.PhysicalCpuConsumed, true, 64),
                new CounterBehavior(LinuxRawCounter.PhysicalCpuTimebase, true, 64),
                new CounterBehavior(LinuxRawCounter.PhysicalCpuSteal, true, 64));
    }
    
    protected PerfPartitionReader(PerfPartitionReader to_clone)
    {
        super(to_clone);
    }

    @Override
    public AixStructReader cloneState()
    {
        return new PerfPartitionReader(this);
    }

    @Override
    protected void copyValuesFromStruct(ByteBuffer struct_buffer, LongBuffer output_buffer) throws PerformanceMonitorException
    {
        // The partition struct is read at fixed byte offsets; this first int is the virtual CPU
        // count, the first of the six counters passed to the constructor.
        struct_buffer.position(80);
        output_buffer.put(struct_buffer.getInt());
        
        // the following values appear to be in purr units
        struct_buffer.position(struct_buffer.position()+12+24);   // skip over PURR, timebase and other purr values
        output_buffer.put( struct_buffer.getInt() ); //cpue  (CPU "entitlement" in ticks)

        // Skips 36 bytes to the first 64-bit field; the long view below starts at this position,
        // so its indices are relative to here.
        struct_buffer.position(struct_buffer.position()+36);

        LongBuffer long_buff = struct_buffer.asLongBuffer();
        
        // Output order must match the constructor's counter order: idle, then consumed as the sum
        // of four consecutive longs, then timebase, then steal.
        long first_pair = long_buff.get() + long_buff.get();
        long idle = long_buff.get();
        output_buffer.put(idle);
        output_buffer.put(first_pair + idle + long_buff.get());
        
        // Absolute index within the long view, 8 longs (64 bytes) past where the view began.
        long_buff.position(8);
        output_buffer.put(long_buff.get());  // the "time base" of the system
        
        long_buff.position(17);
        output_buffer.put(long_buff.get());  // "steal" PURR
    }
}
