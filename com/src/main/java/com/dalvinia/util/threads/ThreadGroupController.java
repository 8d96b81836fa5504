/*
 * Owns a ThreadGroup and shuts it down. initiateStop raises the stopped flag and wakes the group's
 * threads, by interrupting them when configured to and by notifying each registered monitor. stop
 * calls it, then joins the live threads in batches within one shared time budget. If all threads
 * end in time, stop destroys the group and returns true. Otherwise it logs each remaining thread's
 * stack, marks the group daemon and returns false.
 */
package com.dalvinia.util.threads;

import com.aldelix.util.Debug;
import com.dalvinia.util.Duration;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

public class ThreadGroupController implements Finishable
{
    /**
     * Construct a ThreadGroupController as a child of the specified thread group.
     * 
     * @param parent  parent ThreadGroup
     * @param name  name that will be given to the ThreadGroup
     */
    public ThreadGroupController(ThreadGroup parent, String name)
    {
        _threads = new ThreadGroup(parent, name);
    }

    public void setWakeupWithInterrupt(boolean wakeup_with_interrupt)
    {
        _wakeup_with_interrupt = wakeup_with_interrupt;
    }

    protected void wakeupThreads()
    {
        if (_wakeup_with_interrupt)
            interruptThreads();

        for (Object object : _notify_on_wakeup) {
            synchronized (object) {
                object.notifyAll();
            }
        }
    }

    protected void interruptThreads()
    {
        _threads.interrupt();
    }

    public void initiateStop()
    {
        if (!_stopped) {
            _stopped = true;
            wakeupThreads();
        }
    }

    @Override
    public boolean finish(long wait_time, TimeUnit timeUnit) throws InterruptedException
    {
        return stop(timeUnit.toMillis(wait_time));
    }

    public boolean finish(Duration wait_time) throws InterruptedException
    {
        return stop(wait_time.toMilliSeconds());
    }

    public boolean stop(long wait_time) throws InterruptedException
    {
        // parentOf is also true for the group itself, so any thread inside the group or a subgroup
        // is refused, since it would end up waiting for itself.
        if (_threads.parentOf(Thread.currentThread().getThreadGroup()))
            throw new RuntimeException("Cannot stop controller from child thread");

        initiateStop();

        // wait for last call to finish on all threads
        int limit = 0;
        // enumerate fills at most 50 slots; larger groups are joined in batches as each new
        // enumeration finds the threads still alive.
        Thread[] threads = new Thread[50];
        StringBuilder result_error = null;

        while (true) {
            if (limit-- <= 0) {
                // refresh the list of live threads; done once none remain
                limit = _threads.enumerate(threads, true);

                if (limit > 0)
                    continue;

                break;
            }

            // A non-positive budget must skip join, because join(0) would wait forever.
            if (wait_time > 0) {
                long start_time = System.currentTimeMillis();

                threads[limit].join(wait_time);
                // Each join uses up part of the budget, so the whole stop waits roughly wait_time
                // in total rather than that much per thread.
                wait_time -= (System.currentTimeMillis() - start_time);
            } else {
                result_error = new StringBuilder(5000);
                result_error.append("ThreadGroupController.stop() - group ").append(_threads)
                                 .append(" appears unresponsive:\n");

                int active_count = _threads.activeCount();

                // activeCount is only an estimate, but growing the array lets the report list
                // every thread it finds.
                if (active_count > threads.length)
                    threads = new Thread[active_count];

                int remaining = _threads.enumerate(threads, true);

                while (remaining-- > 0) {
                    result_error.append(threads[remaining]).append(" stuck at\n");
                    result_error.append(ThreadUtils.printStackTrace(threads[remaining].getStackTrace()));
                }

                break;
            }
        }

        if (result_error != null) {
            // A daemon group is destroyed automatically once its last thread ends, so the threads
            // still running are not left behind in an undestroyed group.
            _threads.setDaemon(true);
            Debug.log.out(result_error.toString());
        } else {
            _threads.destroy();
        }

        return (result_error == null);
    }

    @Override
    protected void finalize() throws Throwable
    {
        // Destroy only if stop has not already done so, either directly or through daemon status.
        if (!_threads.isDestroyed())
            _threads.destroy();

        super.finalize();
    }

    public final boolean isStopped()
    {
        return _stopped;
    }

    public final ThreadGroup _threads;

    private volatile boolean _stopped = false;
    private volatile boolean _wakeup_with_interrupt = false;
    private final Set<Object> _notify_on_wakeup = new CopyOnWriteArraySet<>();
}
