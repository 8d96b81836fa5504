package com.dalvinia.monitoring;

import com.dalvinia.util.Duration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Convenience class to handle bulk data collection.
 */
public abstract class MonitorPool<
    I extends SystemPerformanceMonitorImp,
    M extends PooledMonitor<I, ? extends MonitorPool>,
    A>
{

    /**
     * Factory method for the monitors of this pool.
     */
    public abstract M getRemoteMonitor(A attr)
            throws PerformanceMonitorException;

    /**
     * Initialize a monitor pool that does not own any monitors.
     * 
     * @param threadCounter
     *            Used to provide unique the task's Thread name
     * @param task
     *            A task that will own the monitors added to this pool
     */
    protected MonitorPool(
        String threadPrefix,
        AtomicInteger threadCounter,
        ThreadGroup group,
        PooledDataCollectionTask<I> task) {
        // A null task is refused here, before the runner is built.
        if (task == null) {
            throw new NullPointerException();
        }

        _monitors = new ArrayList<M>();
        _data_collector = new DataCollectionRunner<PooledDataCollectionTask<I>>(
            threadPrefix,
            threadCounter,
            group,
            task,
            // Read-only view of the task's monitors
            Collections.unmodifiableCollection(task._monitors));
    }

    public void close() throws PerformanceMonitorException {
        // Collection stops before the task closes its monitors, so no tick runs against monitors
        // that have been closed.
        synchronized (_data_collector.getStartStopLock()) {
            _data_collector.stop();
            _data_collector.getTask().close();
            _monitors.clear();
        }
    }

    public void setSampleInterval(Duration interval) {
        _data_collector.getTask().setInterval(interval);
    }

    public Duration getSampleInterval() {
        return _data_collector.getTask().getInterval();
    }

    public boolean hasMonitors() {
        synchronized (_data_collector.getStartStopLock()) {
            return !_monitors.isEmpty();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Just in case the user did not close us
        close();
        super.finalize();
    }

    /**
     * Adds a monitor managed by this pool.
     * 
     * @param pm
     *            A monitor managed by this pool
     */
    protected void addMonitor(M pm) {
        synchronized (_data_collector.getStartStopLock()) {
            // The backend goes to the task and the wrapper goes to the pool list, under the same
            // lock, so the two lists stay matched.
            _data_collector.getTask()._monitors.add(pm._monitor);
            _monitors.add(pm);
        }
    }

    /**
     * Removes a previously acquired monitor from the pool.
     * 
     * @param monitor
     *            The monitor object to remove from the pool
     */
    public void removeMonitor(M monitor) throws PerformanceMonitorException {
        synchronized (_data_collector.getStartStopLock()) {
            // The backend monitor is closed before it is removed, while collection is locked out.
            monitor._monitor.close();
            _data_collector.getTask()._monitors.remove(monitor._monitor);
            _monitors.remove(monitor);
        }
    }

    /**
     * Runner that handles starting and stopping the data collection task.
     */
    protected final DataCollectionRunner<PooledDataCollectionTask<I>> _data_collector;

    /**
     * Collection of monitors managed by this pool.
     */
    protected final List<M> _monitors;
}
