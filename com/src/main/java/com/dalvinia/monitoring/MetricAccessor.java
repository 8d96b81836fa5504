package com.dalvinia.monitoring;

/**
 * A <code>MetricAccessor</code> is a view of the performance data
 * provided in a <code>SystemPerformanceMonitorImp</code>.
 */
public final class MetricAccessor implements IMetricAccessor {

    private final SystemPerformanceMonitorImp _imp;
    private final DataSampleType _type;
    private final int _definition_id;
    private final int _buffer_offset;

    MetricAccessor(
        SystemPerformanceMonitorImp impl,
        int definition_id,
        DataSampleType type,
        int buffer_offset) {
        _imp = impl;
        _definition_id = definition_id;
        _type = type;
        _buffer_offset = buffer_offset;
    }

    /* (non-Javadoc)
     * @see com.dalvinia.monitoring.IMetricAccessor#getLastValue()
     */
    @Override
    public Number getLastValue() throws SampleDefinitionChangedException {
        // The definition check and the read happen under the same lock, so the buffer layout
        // cannot change between them.
        synchronized (_imp.getCounterLock()) {
            _imp.checkSampleDefinition(_definition_id);
            return _type.extractValue(_imp.peekDataBuffer(), _buffer_offset);
        }
    }

    /* (non-Javadoc)
     * @see com.dalvinia.monitoring.IMetricAccessor#getLastDoubleValue()
     */
    @Override
    public double getLastDoubleValue() throws SampleDefinitionChangedException {
        synchronized (_imp.getCounterLock()) {
            _imp.checkSampleDefinition(_definition_id);
            return _type.extractDoubleValue(
                _imp.peekDataBuffer(),
                _buffer_offset);
        }
    }

    /**
     * Used for dependency resolution of counter data:
     * compares the positions of the two metrics in the data buffer.
     */
    public int compareSequence(MetricAccessor o) {
        // A negative result means this metric comes first in the buffer. Dependent counters use
        // this to require that their inputs are stored earlier.
        return _buffer_offset - o._buffer_offset;
    }

}
