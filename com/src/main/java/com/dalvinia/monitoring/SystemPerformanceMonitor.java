/*
 * Exposes a monitor implementation of type M through ISystemPerformanceMonitor by forwarding each
 * overridden call, arguments unchanged, to the wrapped _monitor. The wrapper keeps no state of its
 * own, so listeners, active counters, the sampling interval and the counter lock all live in the
 * implementation, and two wrappers over the same implementation see the same data. Subclasses must
 * supply close and replicate, the only abstract members.
 */
package com.dalvinia.monitoring;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.util.Clock;
import com.dalvinia.util.Duration;

import java.util.List;

public abstract class SystemPerformanceMonitor<M extends SystemPerformanceMonitorImp> implements ISystemPerformanceMonitor {
    protected final M _monitor;

    /**
     * A null implementation is rejected with IllegalArgumentException, so every forwarding method
     * can use _monitor without a null check.
     */
    protected SystemPerformanceMonitor(M monitor) {
        if (monitor==null)
            throw new IllegalArgumentException();
        _monitor=monitor;
    }

    public abstract void close() throws PerformanceMonitorException;
    /**
     * Declared to return a wrapper over the same implementation type M.
     */
    public abstract SystemPerformanceMonitor<M> replicate() throws PerformanceMonitorException;

    @Override
    public void addDataCollectionListener(DataCollectionListener listener) {
        _monitor.addDataCollectionListener(listener);
    }

    @Override
    public void addListenerIfRunning(DataCollectionListener listener) throws IllegalStateException {
        _monitor.addListenerIfRunning(listener);
    }

    /**
     * The sample group definition passes through untouched, and any
     * SampleDefinitionChangedException comes straight from the implementation.
     */
    @Override
    public void checkSampleDefinition(int sampleGroupDef) throws SampleDefinitionChangedException {
        _monitor.checkSampleDefinition(sampleGroupDef);
    }

    @Override
    public ISample createSample(int sampleGroupDef) throws SampleDefinitionChangedException {
        return _monitor.createSample(sampleGroupDef);
    }

    @Override
    public DataCounter findCounter(CounterDescriptor counterid) {
        return _monitor.findCounter(counterid);
    }

    @Override
    public DataCounter getCounter(CounterDescriptor counterid) throws PerformanceMonitorException {
        return _monitor.getCounter(counterid);
    }

    @Override
    public Object getCounterLock() {
        // The lock returned is whatever the implementation returns, so outside callers and the
        // implementation can synchronize on one object.
        return _monitor.getCounterLock();
    }

    @Override
    public void setBackgroundThreadPriority(int priority) {
        _monitor.setBackgroundThreadPriority(priority);
    }

    @Override
    public Number getLastValueFromCounter(CounterDescriptor counterid) {
        return _monitor.getLastValueFromCounter(counterid);
    }

    @Override
    public Duration getSampleCollectionInterval() {
        return _monitor.getSampleCollectionInterval();
    }

    @Override
    public int loadActiveCounters(List<CounterDescriptor> list) {
        return _monitor.loadActiveCounters(list);
    }

    @Override
    public boolean populateSample(ISample sample, int sampleGroupDef)
            throws SampleDefinitionChangedException {
        return _monitor.populateSample(sample,sampleGroupDef);
    }

    @Override
    public boolean removeCounter(CounterDescriptor counterid)
            throws PerformanceMonitorException {
        return _monitor.removeCounter(counterid);
    }

    @Override
    public void removeDataCollectionListener(DataCollectionListener listener) {
        _monitor.removeDataCollectionListener(listener);
    }

    @Override
    public void requestCounterUpdateIn(Duration timeOffset) {
        _monitor.requestCounterUpdateIn(timeOffset);
    }

    @Override
    public int resetCountersToStartIn(int sampleGroupDef, Duration timeOffset) {
        return _monitor.resetCountersToStartIn(sampleGroupDef,timeOffset);
    }

    @Override
    public int setActiveCounters(List<? extends CounterDescriptor> counters, boolean override)
        throws PerformanceMonitorException {
        return _monitor.setActiveCounters(counters,override);
    }

    @Override
    public void setSampleCollectionInterval(Duration in) {
        _monitor.setSampleCollectionInterval(in);
    }

    @Override
    public long getScheduledSampleCollectionTimestamp() {
        return _monitor.getScheduledSampleCollectionTimestamp();
    }

    @Override
    public Clock getSchedulingClock() {
        return _monitor.getSchedulingClock();
    }

    @Override
    public void performUpdate() {
        _monitor.performUpdate();
    }
}
