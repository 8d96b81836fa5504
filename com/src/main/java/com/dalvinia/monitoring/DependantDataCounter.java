/*
 * Computes a derived metric from other counters' latest values as base + scalar × (sum of the
 * first dimension values) / (sum of the remaining values). The constructor resolves a
 * MetricAccessor for each prerequisite descriptor. resetDependencies fetches them again and checks
 * that each prerequisite lies earlier in the monitor's data buffer. storeValueInBuffer then sums
 * the two groups and stores the result through the sample type.
 */
package com.dalvinia.monitoring;

import com.dalvinia.util.Utils;

import java.nio.ByteBuffer;

public class DependantDataCounter extends DataCounter {

    private final double _base;

    private final double _scalar;

    private final CounterDescriptor[] _descriptors;

    private final MetricAccessor[] _accessors;

    /**
     * Index that splits _accessors: entries before it feed the numerator, and entries from it
     * onward feed the denominator.
     */
    private final int _division_cursor;

    public DependantDataCounter(
            SystemPerformanceMonitorImp impl,
            CounterDescriptor descriptor,
            double b,
            double s,
            int dimension,
            CounterDescriptor... descriptors) throws PerformanceMonitorException {
        super(impl, descriptor);

        validateArguments(b, s, dimension, descriptors);

        _base = b;
        _scalar = s;
        _division_cursor = dimension;
        _descriptors = descriptors;
        _accessors = new MetricAccessor[descriptors.length];

        // A prerequisite the monitor cannot supply, either as a null accessor or as an exception,
        // aborts construction with a PerformanceMonitorException that carries the original
        // exception as its cause.
        for (int i = 0; i < descriptors.length; ++i) {
            PerformanceMonitorException except = null;
            try {
                _accessors[i] = _monitor.getAccessor(descriptors[i]);
            } catch (PerformanceMonitorException e) {
                except = e;
            }

            if (_accessors[i] == null || except != null) {
                PerformanceMonitorException exception = new PerformanceMonitorException("Monitor does not support required counter " + descriptors[i]);
                if (except != null) {
                    exception.initCause(except);
                }
                throw exception;
            }
        }
    }

    @Override
    protected void resetDependencies() throws PerformanceMonitorException {
        MetricAccessor rootSequence = _monitor.getAccessor(_counterid);

        for (int i = 0; i < _descriptors.length; ++i) {
            _accessors[i] = _monitor.getAccessor(_descriptors[i]);
            // compareSequence is the difference of buffer offsets, so a prerequisite stored at or
            // after this counter's own offset is rejected.
            if (_accessors[i].compareSequence(rootSequence) >= 0) {
                throw new PerformanceMonitorException("Counter evaluated before prerequisite");
            }
        }
    }

    @Override
    protected void storeValueInBuffer(ByteBuffer buffer) throws PerformanceMonitorException {
        int oldLimit = buffer.limit();

        // Temporarily limit the buffer to the current position
        buffer.limit(buffer.position());

        // Example: with dimension 2, values 10, 20, 80, base 0 and scalar 100, the numerator is
        // 30, the denominator is 80 and 37.5 is stored. If the denominator sums to 0.0, the double
        // division yields infinity or NaN, which is stored as it is.
        int i = 0;
        double numerator = 0.0;
        for (; i < _division_cursor;) {
            numerator += _accessors[i++].getLastDoubleValue();
        }

        double denominator = 0.0;
        for (; i < _descriptors.length;) {
            denominator += _accessors[i++].getLastDoubleValue();
        }

        // Restore the limit so that _type.store() can
        // store the result with correct remaining() capacity.
        buffer.limit(oldLimit);
        _type.store(_base + _scalar * numerator / denominator, buffer);
    }

    /**
     * DependantCounterDescriptor also calls this, so bad arguments already fail when the
     * descriptor is built, before any counter exists.
     */
    static void validateArguments(double b, double s, int dimension, CounterDescriptor[] descriptors) {
        if (!Utils.isReal(b)) {
            throw new IllegalArgumentException("invalid b=" + b);
        }

        if (!Utils.isReal(s)) {
            throw new IllegalArgumentException("invalid s=" + s);
        }

        if (!Utils.checkBoundries(1, dimension, descriptors.length + 1)) {
            throw new IllegalArgumentException("invalid dependancy dimensions");
        }
    }
}
