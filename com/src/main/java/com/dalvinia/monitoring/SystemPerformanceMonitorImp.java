/*
 * Keeps an ordered list of data counters for one monitor, collects their latest values into a
 * single byte buffer laid out in list order, and hands that buffer to samples, accessors and
 * listeners. Each change to the counter list goes through handleCounterListUpdate, which discards
 * the buffer and increments a sample definition id; readers pass the id they last saw and get
 * SampleDefinitionChangedException when it no longer matches. Counter and listener changes are
 * guarded by the collector's start/stop lock. Periodic collection is driven by a
 * DataCollectionRunner, either supplied or built around a task that calls performUpdate.
 * Subclasses deliver events and may override buffer allocation, counter preparation and
 * performUpdate.
 */
package com.dalvinia.monitoring;

import com.aldelix.util.ArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.util.Clock;
import com.dalvinia.util.Duration;
import com.dalvinia.util.threads.PeriodicTask;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class SystemPerformanceMonitorImp implements ISystemPerformanceMonitor {
    /**
     * Uses a runner supplied by the caller and rejects null, since the scheduling, locking and
     * priority methods all go through it.
     */
    protected SystemPerformanceMonitorImp(DataCollectionRunner<? extends PeriodicTask> collector) {
        if (collector == null) throw new NullPointerException();
        _data_collector = collector;
    }

    /**
     * Builds its own runner whose task updates only this monitor, using the given name, counter
     * and thread group.
     */
    protected SystemPerformanceMonitorImp(String name, AtomicInteger num,
            ThreadGroup threads) {
        _data_collector = new DataCollectionRunner<PeriodicTask>(name, num, threads, new SingleMonitorUpdateTask(),
                Collections.singleton(this));
    }

    /**
     * Periodic task on the default clock that calls performUpdate once per cycle.
     */
    private class SingleMonitorUpdateTask extends PeriodicTask {
        SingleMonitorUpdateTask() {
            super(Clock.getDefaultClock());
        }
        @Override
        protected void runTask() throws Exception {
            try {
                performUpdate();
            } catch (final UnsupportedOperationException x) {
                // monitor does not support periodic updates; stop the task
                terminate();
                // Rethrown after terminate so the failure still reaches the loop that ran the
                // task.
                throw x;
            }
        }
        public void run() {
            runOperationLoop();
        }
    }

    /**
     * Registers the time counter, which timestamps samples and which resetCountersToStartIn needs;
     * getCounter creates it only when absent.
     */
    public void prepareForUse() throws PerformanceMonitorException {
        getCounter(PredefinedCounterDescriptor.CURRENT_TIME);
    }

    public void addDataCollectionListener(DataCollectionListener listener) {
        if (listener == null) throw new NullPointerException();
        synchronized (getCounterLock()) {
            _listeners = ArrayUtils.addTo(_listeners, listener);
        }
    }
    
    /**
     * Holds the lock across the check and the add so the counter set cannot change in between;
     * requiresBackgroundOperation decides whether the listener is accepted.
     */
    public void addListenerIfRunning(DataCollectionListener listener) throws IllegalStateException {
    	synchronized (getCounterLock()) {
    		if (requiresBackgroundOperation()) {
    			addDataCollectionListener(listener);
    		} else {
    			throw new IllegalStateException("Performance Monitor has no counters to collect data from");
    		}
    	}
    }

    public void removeDataCollectionListener(DataCollectionListener listener) {
        synchronized (getCounterLock()) {
            _listeners =
            	ArrayUtils.removeFrom(_listeners, listener);
        }
    }

    /**
     * Restarts the time counter, reschedules the collection task by the given delay, increments
     * the definition id once and re-resolves dependencies. The returned id keeps the caller's
     * staleness: with current id 10 and caller id 8 the offset is 2, the id becomes 11 and 9 is
     * returned. The time counter must already be registered, as prepareForUse does.
     */
    public int resetCountersToStartIn(int current_sample_id, Duration startin) {
        synchronized (getCounterLock()) {
            CurrentTimeCounter timebase_counter = 
            	(CurrentTimeCounter) findCounter(PredefinedCounterDescriptor.CURRENT_TIME);
            timebase_counter.resetCounterStartingIn(startin);
            _data_collector.getTask().rescheduleIn(startin, false);
            
            // keep the caller's offset from the current definition id
            int original_change = 
            	_sample_definition_id - current_sample_id;
            handleCounterRepresentationUpdate();
            handleMinorDefinitionIdChange();
            return _sample_definition_id - original_change;
        }
    }

    /**
     * Default has no periodic work; the built-in task stops itself when it sees this exception.
     */
    public void performUpdate() {
        throw new UnsupportedOperationException();
    }

    public Duration getSampleCollectionInterval() {
        return _data_collector.getTask().getInterval();
    }

    public void requestCounterUpdateIn(Duration delay) {
        _data_collector.getTask().rescheduleIn(delay, true);
    }

    public void setSampleCollectionInterval(Duration duration) {
        _data_collector.getTask().setInterval(duration);
    }

    public long getScheduledSampleCollectionTimestamp() {
        return _data_collector.getTask().getScheduledWakeupClockTime();
    }

    public Clock getSchedulingClock() {
        return _data_collector.getTask()._clock;
    }

    /**
     * previousIndex after next is the index of the counter just returned; -1 means no counter
     * matches.
     */
    protected int findIndexOfCounter(CounterDescriptor desc) { 
        synchronized (getCounterLock()) { 
            for (ListIterator<DataCounter> i = _counters.listIterator(); i.hasNext();) {
                if (desc.equals(i.next()._counterid)) return i.previousIndex();
            }
            return -1;
        }
    }
    
    public DataCounter findCounter(CounterDescriptor desc) {
        synchronized (getCounterLock()) {
            for (DataCounter counter : _counters) {
                if (desc.equals(counter._counterid)) return counter;
            }
            return null;
        }
    }

    public DataCounter getCounter(CounterDescriptor desc) throws PerformanceMonitorException {
        synchronized (getCounterLock()) {
            return getCounter(desc, true);    
        }
    }
    
    /**
     * With runtime true the list state is rebuilt at once; setActiveCounters passes false and runs
     * one update in its finally block after all additions.
     */
    private DataCounter getCounter(CounterDescriptor desc, boolean runtime) throws PerformanceMonitorException {
    	DataCounter counter = findCounter(desc);
        if (counter == null) {
            counter = addCounter(desc);
            if (runtime) handleCounterListUpdate();
            return counter;
        } else {
            return counter;
        }
    }
    
    /**
     * Lets the descriptor choose the counter class, runs the prepareCounter hook and appends, so a
     * new counter takes the last slot in the buffer layout.
     */
    private DataCounter addCounter(CounterDescriptor desc) throws PerformanceMonitorException { 
    	DataCounter counter = desc.createPreferredCounterFor(this);
    	if (counter == null) throw new PerformanceMonitorException(
    			"Monitor " + this + " can not support counter " + desc);
    	prepareCounter(counter);
    	_counters.add(counter);
        if (DEBUG_ADD_COUNTER) Debug.log.out("SystemPerformanceMonitor.addCounter - added " + desc);
        return counter;
    }

    /**
     * Hook for subclasses, run before the counter joins the list; throwing here keeps it out.
     */
    protected void prepareCounter(DataCounter counter) throws PerformanceMonitorException {
    }

    /**
     * Clears the caller's list first, then fills it in buffer order and returns the id that order
     * belongs to.
     */
    public int loadActiveCounters(List<CounterDescriptor> into) { 
        into.clear();
        synchronized (getCounterLock()) {
            for (DataCounter counter : _counters) into.add(counter._counterid);
            return _sample_definition_id;
        }
    }

    /**
     * Returns null when nothing has been collected since the last counter change, or when the
     * buffer holds fewer values than counters.
     */
    public ISample createSample(int sample_definition_id) throws SampleDefinitionChangedException {
        synchronized (getCounterLock()) {
            checkSampleDefinition(sample_definition_id);
            if (_data_buffer == null) return null;
            
            Sample sample = new Sample(_counters.size());
            return populateSample(sample, sample_definition_id) ? sample : null;
        }
    }

    public void checkSampleDefinition(int sample_definition_id) throws SampleDefinitionChangedException {
        synchronized (getCounterLock()) {
            // Example: current id 12 and caller id 10 report 2 changes. Any difference, older or
            // newer, fails.
            int change = _sample_definition_id - sample_definition_id;
            if (change != 0) throw new SampleDefinitionChangedException("Counter set definition has changed "
                    + change + " time(s) since last synchronization");
        }
    }

    /**
     * Reads one value per counter in list order, each of its type's size, and stores it at that
     * counter's list index.
     */
    public boolean populateSample(ISample sample, int sample_definition_id)
    throws SampleDefinitionChangedException {
        synchronized (getCounterLock()) {
            checkSampleDefinition(sample_definition_id);
            if (_data_buffer == null) return false;

            try {
                ListIterator<DataCounter> i = _counters.listIterator();
                while (i.hasNext()) {
                    // A collection that failed part way flips the buffer early, so its limit can
                    // fall short of the counter count; the sample is then reported incomplete.
                    if (_data_buffer.hasRemaining()) {
                        Number value = i.next().getType().readNextValue(_data_buffer);
                        int index = i.previousIndex();
                        sample.setMetric(index, value);
                    } else {
                        return false;
                    }
                }
                return true;
            } catch (BufferUnderflowException x) {
                return false;
            } finally {
                // Rewinding restores position 0 without touching the limit, so the next reader
                // starts at the first value again.
                _data_buffer.rewind();
            }
        }
    }

    /**
     * Rebuilds the set without tolerating failures, then adopts the caller's id in place of the
     * incremented one and re-resolves dependencies without another increment.
     */
    public void setActiveCounters(List<? extends CounterDescriptor> desc, int anticipated_sample_definition_id)
            throws PerformanceMonitorException {
        synchronized (getCounterLock()) {
            setActiveCounters(desc, false);
            _sample_definition_id = anticipated_sample_definition_id;
            handleMinorDefinitionIdChange();
        }
    }

    public int setActiveCounters(List<? extends CounterDescriptor> descriptors, boolean failureOK)
            throws PerformanceMonitorException {
        // The check runs before the lock is taken and before the old counters are closed, so a
        // rejected list leaves the current set in place.
        if (!descriptors.contains(PredefinedCounterDescriptor.CURRENT_TIME)) {
            throw new IllegalArgumentException("Current time counter required to timestamp samples");
        }
        int failures = 0;
        
        synchronized (getCounterLock()) {
            try {
                // Every existing counter is closed and dropped; the new set is built from scratch
                // in descriptor order.
                closeAll();
                
                int last_sample_id = _sample_definition_id;
                CounterDescriptor cd;
                for (ListIterator<? extends CounterDescriptor> i =
                    descriptors.listIterator(); i.hasNext();) {
                    cd = i.next();
                    try {
                        getCounter(cd, false);
                        // an unchanged definition id means the counter already existed
                        if (last_sample_id == _sample_definition_id) {
                            // end is the position of the repeated descriptor and subList(0,
                            // end).indexOf finds its first occurrence: for [time, A, A] the
                            // message names 1 and 2.
                            int end = i.previousIndex();
                            throw new IllegalArgumentException("CounterDescriptor " + cd
                                    + " duplicated at indicies " + descriptors.subList(0, end).indexOf(cd) + " and "
                                    + end);
                        } else {
                            last_sample_id = _sample_definition_id;
                        }
                    } catch (PerformanceMonitorException x) {
                        if (failureOK) {
                            if (DEBUG_IGNORE_COUNTER) Debug.log.out("Unable to add counter " + cd + ": "
                                    + x.getMessage());
                            failures++;
                        } else {
                            throw x;
                        }
                    }
                }
            } finally {
                // Runs even when a counter throws, so the buffer and id reflect whatever counters
                // were added before the failure.
                handleCounterListUpdate();
            }

            
            // The number of counters added: every descriptor except those that failed.
            int additions = descriptors.size() - failures;
            return additions;
        }
    }

    /**
     * Used where the counter list is unchanged, so a dependency failure is raised as an invariant
     * break instead of being pruned.
     */
    private void handleMinorDefinitionIdChange() {
        try {
            for (DataCounter counter : _counters) counter.resetDependencies();
        } catch (PerformanceMonitorException x) {
            throw new IllegalStateException("Dependancy check failed " + "without a change in counter set", x);
        }
    }

    /**
     * Drops each counter whose dependencies can no longer be resolved, removing through the
     * iterator so iteration stays valid, and returns how many were dropped.
     */
    protected int refreshDependantCounterConfiguration() {
        int delete = 0;
        for (Iterator<DataCounter> i = _counters.iterator(); i.hasNext();) {
            try {
                i.next().resetDependencies();
            } catch (Exception x) {
                i.remove();
                delete++;
                Debug.log.out("SystemPerformanceMonitorImp - an invalid counter dependancy was detected", x);
            }
        }
        return delete;
    }

    /**
     * Each pass discards the buffer, increments the id, prunes broken counters and lets the runner
     * update its running state. Removing one counter can break another's dependencies, so passes
     * repeat until none are removed; one removal costs two passes and two id increments.
     */
    protected void handleCounterListUpdate() {
        boolean repeat;
        do {
            handleCounterRepresentationUpdate();
            repeat = refreshDependantCounterConfiguration() != 0;
            _data_collector.updateRunningState();
        } while (repeat);
    }

    /**
     * The byte offset is the sum of the sizes of the counters before the match: with sizes 8 and 4
     * ahead of it, the value is read at offset 12. Returns null if no data was collected since the
     * last change, the counter is absent, or the offset lies past the buffer's limit.
     */
    public Number getLastValueFromCounter(CounterDescriptor counter_id) {
        synchronized (getCounterLock()) {
            if (_data_buffer != null) {
                int offset_pos = 0;
                for (DataCounter data_counter : _counters) {
                    DataSampleType type = data_counter.getType();
                    if (counter_id.equals(data_counter._counterid)) {
                        if (offset_pos < _data_buffer.limit()) {
                            return type.extractValue(_data_buffer, offset_pos);
                        }
                        break;
                    } else {
                        offset_pos += type._data_size;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Same offset walk as getLastValueFromCounter, but the accessor is bound to the current
     * definition id and offset; an unknown counter is an error.
     */
    public MetricAccessor getAccessor(CounterDescriptor counter_id) throws PerformanceMonitorException {
        synchronized (getCounterLock()) {
            int cursor = 0;
            for (DataCounter counter : _counters) {
                if (counter_id.equals(counter._counterid)) {
                    return new MetricAccessor(this, _sample_definition_id, counter._type, cursor);
                } else {
                    cursor += counter._type._data_size;
                }
            }
            throw new PerformanceMonitorException("No such counter: " + counter_id);
        }
    }

    /**
     * Package access to the live buffer; it is null until the next collection after any counter
     * change.
     */
    ByteBuffer peekDataBuffer() {
        return _data_buffer;
    }

    /**
     * The buffer layout follows the counter list, so any list change must drop it and move the id
     * on.
     */
    void handleCounterRepresentationUpdate() {
        _data_buffer = null;
        _sample_definition_id++;
    }

    /**
     * Sizes the buffer from the counter types when it was discarded, otherwise reuses it. The flip
     * in finally sets the limit to the bytes written even when a counter fails, which readers see
     * as a short buffer. A runtime error from a counter produces a failure event instead of an
     * update event.
     */
    public void collectDataIntoBuffer() {
        if (_data_buffer == null) {
            int capacity = 0;
            for (DataCounter counter : _counters) capacity += counter.getType()._data_size;
            _data_buffer = allocateBuffer(capacity);
        } else {
            _data_buffer.clear();
        }
        try {
            try {
                for (DataCounter counter : _counters) {
                    try {
                        counter.storeValueInBuffer(_data_buffer);
                    } catch (RuntimeException x) {
                        throw new PerformanceMonitorException("Exception in counter " + counter, x);
                    }
                }
            } finally {
                _data_buffer.flip();
            }
            if (_listeners.length > 0) {
                submitPerformanceDataEvent(new CounterUpdateEvent(this, _listeners));
            }
        } catch (PerformanceMonitorException x) {
            submitCounterFailureEvent(x);
        }
    }

    /**
     * Builds the event under the lock so it sees a consistent listener array, but submits it
     * outside the lock.
     */
    protected void submitCounterFailureEvent(PerformanceMonitorException x) {
        if (_listeners.length > 0) {
            CounterUpdateFailedEvent event;
            synchronized (getCounterLock()) {
                event = new CounterUpdateFailedEvent(this, _listeners, x);
            }
            submitPerformanceDataEvent(event);
        }
    }

    /**
     * Subclasses decide how and on which thread events reach listeners.
     */
    protected abstract void submitPerformanceDataEvent(CounterUpdateEvent event);

    /**
     * Heap buffer by default; subclasses may override to supply a different buffer.
     */
    protected ByteBuffer allocateBuffer(int capacity) {
        return ByteBuffer.allocate(capacity);
    }

    /**
     * The time counter is never removed, since samples need it for timestamps; other counters are
     * closed, dropped and followed by a full list update.
     */
    public boolean removeCounter(CounterDescriptor descriptor) throws PerformanceMonitorException {
        if (descriptor.equals(PredefinedCounterDescriptor.CURRENT_TIME)) return false;
        
        synchronized (getCounterLock()) {
            int index = findIndexOfCounter(descriptor);
            if (index < 0) {
                return false;
            } else {
                _counters.get(index).close();
                _counters.remove(index);
                handleCounterListUpdate();
                return true;
            }
        }
    }

    /**
     * Closes every counter, including the time counter, and runs the list update even if a close
     * fails.
     */
    protected void close() throws PerformanceMonitorException {
        synchronized (getCounterLock()) {
            try {
                closeAll();    
            } finally {
                handleCounterListUpdate();
            }
        }
    }

    private void closeAll() throws PerformanceMonitorException {
        for (DataCounter counter: _counters) counter.close();
        _counters.clear();
    }

    /**
     * Sharing the collector's start/stop lock means counter changes and starting or stopping
     * collection never interleave.
     */
    public final Object getCounterLock() {
        return _data_collector.getStartStopLock();
    }

    public void setBackgroundThreadPriority(int priority) {
        _data_collector.setPriority(priority);
    }

    /**
     * True only with more than one counter, so a monitor holding just the time counter reports no
     * background work.
     */
    protected boolean requiresBackgroundOperation() {
        return _counters.size() > MINIMUM_COUNTERS;  
    }

    public static boolean DEBUG_IGNORE_COUNTER = 
        DebugProperties.getDebugState("SystemPerformanceMonitor.ignoreCounter");

    public static boolean DEBUG_DATA_COLLECTION = 
        DebugProperties.getDebugState("SystemPerformanceMonitor.collectData");
    
    public static boolean DEBUG_ADD_COUNTER = 
        DebugProperties.getDebugState("SystemPerformanceMonitor.addCounter");
    
    private static final int MINIMUM_COUNTERS = 1;

    private ByteBuffer _data_buffer = null;
    /**
     * Starts at a random non-negative value instead of zero; each counter list update increments
     * it.
     */
    private int _sample_definition_id = Math.round((float)(Math.random() * Integer.MAX_VALUE));
    /**
     * Order here defines the byte layout of the data buffer and the metric indices of samples.
     */
    protected final List<DataCounter> _counters = 
        new ArrayList<DataCounter>(10);

    /**
     * Empty instead of null so the length checks before notifying need no null test.
     */
    private DataCollectionListener[] _listeners = new DataCollectionListener[0];

    /**
     * Supplies scheduling, the counter lock and the background thread priority.
     */
    protected final DataCollectionRunner<? extends PeriodicTask> _data_collector;

}
