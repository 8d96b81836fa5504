/*
 * Reports the difference between a fixed base value and the value of a referenced counter, written
 * to the buffer by the sample type's storeDifference. toString renders it as base-(counter).
 */
package com.dalvinia.monitoring;

import java.nio.ByteBuffer;

public class DifferencedCounter extends ReformattedDataCounter {

    protected final Number _base_value;

    public DifferencedCounter(
            SystemPerformanceMonitorImp impl,
            DataCounter reference,
            Number base_value) {
        super(impl, reference);

        // Rejecting null here means storeDifference and toString never receive a null base.
        if (base_value == null) {
            throw new NullPointerException();
        }

        _base_value = base_value;
    }

    @Override
    protected void reformatAndStoreValueInBuffer(Number value,
            ByteBuffer buffer) throws PerformanceMonitorException {
        _type.storeDifference(_base_value, value, buffer);
    }

    @Override
    public String toString() {
        return _base_value.toString() + "-(" + _sub_counter.toString() + ')';
    }
}
