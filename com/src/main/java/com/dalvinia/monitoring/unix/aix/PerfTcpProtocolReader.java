package com.dalvinia.monitoring.unix.aix;

import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.unix.CounterBehavior;
import com.dalvinia.monitoring.unix.LinuxRawCounter;

import java.nio.ByteBuffer;
import java.nio.LongBuffer;

class PerfTcpProtocolReader extends AixStructReader
{
    //VERIFY: these numbers are based on tests on one AIX system.  Might not be right on other systems
    private static final int EXPECTED_STRUCTURE_SIZE = 720;
    
    public PerfTcpProtocolReader()
    {
        this(new PerfProtocolStruct(EXPECTED_STRUCTURE_SIZE, PerfProtocolStruct.PROTOCOL_TCP));
    }
    
    public PerfTcpProtocolReader(AixStruct struct)
    {
        super(struct,
                new CounterBehavior(LinuxRawCounter.TcpTotalEstablishedConnections, true, 64),
                new CounterBehavior(LinuxRawCounter.TcpEstablishedConnectionFailures, true, 64));
    }
    
    protected PerfTcpProtocolReader(PerfTcpProtocolReader to_clone)
    {
        super(to_clone);
    }

    @Override
    public AixStructReader cloneState()
    {
        return new PerfTcpProtocolReader(this);
    }

    @Override
    protected void copyValuesFromStruct(ByteBuffer struct_buffer, LongBuffer output_buffer) throws PerformanceMonitorException
    {
        // Offset 0x40 is just past the 64-byte protocol name field.
        struct_buffer.position(IDENTIFIER_LENGTH); // skip to 0x40
        
        // TcpTotalEstablishedConnections and TcpEstablishedConnectionFailures
        LongBuffer long_buff = struct_buffer.asLongBuffer();
        long_buff.limit(7); // the two values are at indices 5 and 6 here
        long_buff.position(5);
        // Bulk put copies exactly the two longs at indices 5 and 6, in the order of the
        // constructor's counters; moving the limit or position changes which counters are read.
        output_buffer.put(long_buff);
    }
}
