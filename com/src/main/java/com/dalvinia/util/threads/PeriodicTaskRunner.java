package com.dalvinia.util.threads;

import java.util.concurrent.ThreadFactory;

/**
 * Starts a PeriodicTask on its own thread and stops it by clearing the task's active thread.
 */
public class PeriodicTaskRunner<T extends PeriodicTask>
{
    /**
     * Construct a PeriodicTaskRunner to wrap the specified PeriodicTask.
     *
     * @param thread_factory  the thread factory to use when creating the thread the task runs in.
     * @param task  the task that will be run when the returned event is started.
     */
    public PeriodicTaskRunner(ThreadFactory thread_factory, T task)
    {
        this(thread_factory, task, null);
    }

    /**
     * Construct a PeriodicTaskRunner around a specified PeriodicTask.
     *
     * @param thread_factory  the thread factory to use to create the thread the task runs in.
     * @param task  the task that will be run when the returned event is started.
     * @param lock object to synchronize on when starting/stopping the thread; task uses getLock() to synchronize
     */
    public PeriodicTaskRunner(ThreadFactory thread_factory, T task, Object lock)
    {
        // The non-short-circuit | checks both arguments; either being null throws.
        if (thread_factory == null | task == null)
            throw new NullPointerException();

        if (lock == null)
            lock = this;

        _task = task;
        _thread_factory = thread_factory;
        _start_stop_lock = lock;
    }


    /**
     * Start the event loop.
     *
     * This uses the provided thread factory to create the thread that runs the task.  If the task's
     * thread is still alive, this does nothing.
     */
    public void start()
    {
        synchronized (_start_stop_lock) {
            Thread thread = _task._active_thread.get();

            // A thread that was stopped but is still alive also blocks a new start, so two loops
            // never overlap.
            if (thread != null && thread.isAlive())
                return;

            thread = _thread_factory.newThread(_task);
            String  thread_name = createName();

            if (thread_name != null)
                thread.setName(thread_name);

            // Set before start, so the new thread's first checkRunning already sees itself as
            // active.
            _task._active_thread.set(thread);
            thread.start();
        }
    }

    /**
     * Signal the PeriodicTaskRunner to stop.
     *
     * Whether or not we actually stop is up to the task to decide; a task waiting on its lock is woken
     * by notifying that lock.
     */
    public void stop()
    {
        boolean was_not_stopped;

        synchronized (_start_stop_lock) {
            // Cleared under the start/stop lock, so a concurrent start cannot be undone halfway.
            was_not_stopped = (_task._active_thread.getAndSet(null) != null);
        }

        if (was_not_stopped) {
            Object lock = _task.getLock();

            // Notified outside the start/stop lock, so it does not hold both locks at once.
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }

    /**
     * Set the thread name that the {@link #start()} function will set when starting the event thread.
     * If the event thread is already running and the name is non-null, the name of the current thread
     * will also be changed.
     */
    public void setName(String name)
    {
        synchronized (_start_stop_lock) {
            _name = name;

            Thread thread = getActiveThread();

            if (thread != null && name != null)
                thread.setName(name);
        }
    }

    /**
     * Get the name to use when {@link #start()} starts the event thread.
     *
     * @return the most recently set name
     */
    public final String getName()
    {
        synchronized (_start_stop_lock) {
            return _name;
        }
    }

    /**
     * Create a name for the thread.  The name may be assigned to the now-active thread.
     * 
     * @return a String to use for the thread name, or null to leave the name the same
     */
    public String createName()
    {
        return getName();
    }

    public T getTask()
    {
        return _task;
    }

    public final Object getStartStopLock()
    {
        return _start_stop_lock;
    }

    protected final Thread getActiveThread()
    {
        return _task._active_thread.get();
    }

    private String _name = null;

    protected final ThreadFactory _thread_factory;
    private final T _task;
    private final Object _start_stop_lock;
}
