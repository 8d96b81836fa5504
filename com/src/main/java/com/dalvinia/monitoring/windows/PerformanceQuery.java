/*
 * Runs one PDH query handle as a pooled collection task. On each run, under the task lock, it
 * refreshes all counters on the handle, has each monitor copy its data into its buffer, and takes
 * the current event queue. It then fires the queued events outside the lock. Monitors add events
 * during collection through submitPerformanceDataEvent, which grows the queue when it is full.
 * close releases the native handle and ends the task.
 */
package com.dalvinia.monitoring.windows;

import com.aldelix.util.Debug;
import com.aldelix.win32.WindowsServices;
import com.dalvinia.monitoring.CounterUpdateEvent;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.PooledDataCollectionTask;
import com.dalvinia.util.Clock;

import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

final class PerformanceQuery extends PooledDataCollectionTask<WindowsMonitorImp>
{
    
    PerformanceQuery(ThreadGroup group) throws PdhException
    {
        super(Clock.getDefaultClock());
        // Native Windows support is set up before openHandle, which sets _handle.
        WindowsServices.winInit();
        openHandle();
    }

    @Override
    public void run()
    {
        runOperationLoop();
    }

    @Override
    protected void runTask()
    {
        try
        {
            BlockingQueue<CounterUpdateEvent> event_queue = null;
            // Counter updates, data collection and queue access share the task lock, so close
            // cannot free the handle during an update.
            synchronized (getLock())
            {
                if ( checkRunning() )
                {
                    updateCounters();
                    for (WindowsMonitorImp monitor : _monitors)
                    {
                        monitor.collectDataIntoBuffer();
                    }
                    // The queue reference is taken under the lock, so events are fired without
                    // holding it. A listener that takes the lock therefore cannot block
                    // collection.
                    event_queue = _event_queue;
                } // else : not running any more - finish!
            }
            if (event_queue != null)
                firePerformanceDataEvents(event_queue);
        }
        catch (PerformanceMonitorException ex)
        {
            Debug.log.out("WindowsPerformanceQuery.run() - error attempting to update counters", ex);
            // A zero handle means close already ran, so the error comes from a closed query and
            // the loop is stopped instead of repeated.
            if (_handle == 0)
            {
                Debug.log.out("WindowsPerformanceQuery.run() - Query was closed, aborting...");
                terminate();
            }
        }
    }
    
    private native void openHandle() throws PdhException;
    
    @Override
    protected void close() throws PerformanceMonitorException
    {
        synchronized (getLock())
        {
            // The parent close and the handle release happen together under the lock, so runTask
            // sees either an open handle or a closed task.
            super.close();
            if (_handle != 0)
                closeHandle();
        }
        // Runs outside the lock, after the handle is gone.
        terminate();
    }
    
    @Override
    protected void finalize() throws Throwable
    {
        close();
        super.finalize();
    }
    
    void submitPerformanceDataEvent(CounterUpdateEvent event)
    {
        synchronized (getLock())
        {
            // offer fails only when the queue is full. The new capacity is the monitor count, or
            // twice the current size if that count is not larger. For example, a full queue of 5
            // with 3 monitors grows to 10, and with 8 monitors it grows to 8. The loop repeats
            // until the event fits.
            while (! _event_queue.offer(event) )
            {
                int next_size = _monitors.size();
                int cur_size = _event_queue.size();
                if (cur_size >= next_size)
                    next_size = cur_size * 2;
                BlockingQueue<CounterUpdateEvent> new_queue =
                        new ArrayBlockingQueue<CounterUpdateEvent>(next_size);
                // Pending events move to the new queue in their original order, so none are lost.
                _event_queue.drainTo(new_queue);
                _event_queue = new_queue;
            }
        }
    }
    
    /**
     * Empties the queue in FIFO order, so each event fires once.
     */
    static void firePerformanceDataEvents(Queue<CounterUpdateEvent> event_queue)
    {
        CounterUpdateEvent event;
        while ( (event = event_queue.poll()) != null)
        {
            event.fire();
        }
    }

    private native void closeHandle() throws PdhException;
    
    private static native void updateCounters(long handle) throws PdhException;

    void updateCounters() throws PdhException
    {
        updateCounters(_handle);
    }
    
    /**
     * Zero means no open handle, and both close and runTask check for that.
     */
    long _handle = 0; // set by the native code
    private BlockingQueue<CounterUpdateEvent> _event_queue = new ArrayBlockingQueue<CounterUpdateEvent>(5);
}
