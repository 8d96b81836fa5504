package com.dalvinia.monitoring;

import java.nio.ByteBuffer;

/**
 * Wraps a counter and converts its raw value before it is stored, keeping the sub-counter's id.
 */
abstract class ReformattedDataCounter extends DataCounter {
    /** The actual counter used for data collection. */
    protected final DataCounter _sub_counter;

    public ReformattedDataCounter(SystemPerformanceMonitorImp parent, DataCounter sub_counter) {
        super(parent,sub_counter._counterid);
        _sub_counter=sub_counter;
    }

    /**
     * Reformat the value obtained for this counter, and store it into the [input] buffer (whose position will
     * be pointing to the unformatted data).
     * Note that the typecast for the buffer must be observed (i.e. cannot mix calls to get* and put*).
     */
    protected abstract void reformatAndStoreValueInBuffer(Number orig_val,ByteBuffer inbuf) throws PerformanceMonitorException;

    @Override
    protected void storeValueInBuffer(ByteBuffer inbuf) throws PerformanceMonitorException {
        // The sub-counter writes its raw value and advances the position past it.
        _sub_counter.storeValueInBuffer(inbuf);
        //rewind to beginning of stored value in buffer
        int start=inbuf.position()-_type._data_size;
        inbuf.position(start);
        Number value=_type.extractValue(inbuf,start);
        reformatAndStoreValueInBuffer(value,inbuf);
    }

    @Override
    public void setSampleType(DataSampleType type) {
        // Held under the monitor's counter lock so the wrapper and sub-counter never disagree on
        // sample type.
        synchronized(_monitor.getCounterLock()) {
            super.setSampleType(type);
            // The null check guards calls made during superclass construction, before _sub_counter
            // is assigned.
            if(_sub_counter!=null)
                _sub_counter.setSampleType(type);
        }
    }

    @Override
    public boolean isMeasuring(CounterDescriptor cd) {
        // Also reports true for the wrapped counter's descriptor, so lookups by either descriptor
        // find this counter.
        return super.isMeasuring(cd) || _sub_counter.isMeasuring(cd);
    }

    @Override
    protected void close() throws PerformanceMonitorException {
        _sub_counter.close();
    }

}
