package com.dalvinia.monitoring;

import com.dalvinia.util.Clock;
import com.dalvinia.util.threads.PeriodicTask;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Base for classes that handle data collection from the same type of host for
 * the purposes of <code>MonitorPool</code>.
 */
public abstract class PooledDataCollectionTask<M extends SystemPerformanceMonitorImp>
    extends PeriodicTask
{

    public PooledDataCollectionTask(Clock clock) {
        super(clock);
    }

    public PooledDataCollectionTask(Clock clock, Object lock) {
        super(clock, lock);
    }

    /**
     * The monitors are closed and cleared under the task lock before the task terminates, so a
     * tick cannot walk the collection while it changes.
     */
    protected void close() throws PerformanceMonitorException {
        synchronized (getLock()) {
            for (SystemPerformanceMonitorImp monitor : _monitors) {
                monitor.close();
            }
            _monitors.clear();
        }

        terminate();
    }

    /**
     * Collection of monitors that this task depends on to perform data collection.
     * Changing the set of monitored objects must be done with locks owned.
     */
    protected final Collection<M> _monitors = new ArrayList<M>(5);

}
