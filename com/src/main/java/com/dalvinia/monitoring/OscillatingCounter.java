package com.dalvinia.monitoring;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

/**
 * A counter that oscillates between 0 and 100 with a period of
 * one minute. 
 *  
 */
public class OscillatingCounter
    extends DataCounter
{

    public OscillatingCounter(
        SystemPerformanceMonitorImp impl,
        CounterDescriptor descriptor) {
        super(impl, descriptor);
    }

    @Override
    protected void storeValueInBuffer(ByteBuffer buffer)
            throws PerformanceMonitorException {
        // Add 50 to shift amplitude from (-50, 50) to (0, 100)
        getType().store(
            50.0 * Math.cos(System.nanoTime() * SCALAR) + 50.0,
            buffer);
    }

    /**
     * Radians per nanosecond, 2π / 6e10, giving one full cycle per minute.
     */
    private static final double SCALAR = 
        2 * Math.PI / TimeUnit.MINUTES.toNanos(1);
}
