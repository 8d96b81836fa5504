package com.dalvinia.util;

/**
 * Class that implements a basic worker thread
 *
 */
public abstract class WorkerThread implements Runnable
{
    /**
     * Construct the declared Worker Thread
     */
    public WorkerThread()
    {
        // Worker threads are daemons by default, so they do not keep the VM running.
        this(true);
    }

    /**
     * Create a worker thread, with one that is attached as a daemon
     * optionally non-daemon
     *
     * @param is_daemon if <code>true</code>, create a daemon worker
     */
    public WorkerThread(boolean is_daemon)
    {
        _thread = new Thread (this);
        _thread.setDaemon (is_daemon);

    }

    /**
     * Construct a worker thread with a name
     *
     * @param name the name to assign the worker thread
     */
    public WorkerThread(String name)
    {
        this();
        setName (name);
    }

    /**
     * Construct a worker thread to with a name, and
     * set its priority
     *
     * @param name the name to assign the worker thread
     * @param priority the priority to assign to the worker thread
     */
    public WorkerThread(String name, int priority)
    {
        this();
        setName (name);
        _thread.setPriority (priority);
    }


    /**
     * Construct a worker thread within a thread group
     * @param group the thread group the worker thread belongs to
     */
    public WorkerThread(ThreadGroup group)
    {
        // This constructor leaves daemon status to the thread's default, not to the true used by
        // the others.
        _thread = new Thread (group, this);
    }

    /**
     * set this thread to be a daemon. daemon threads will be
     * automatically destroyed when a program no longer has non-daemon
     * threads running. Otherwise threads must be manually
     * destroyed to allow a VM to exit properly.
     *
     * @see #dispose
     * @param daemon <code>true</code> to set as daemon, <code>false</code> to use
     * as non-daemon
     */
    public void setDaemon (boolean daemon)
    {
        _thread.setDaemon (daemon);
    }

    /**
     * Start the thread
     */
    public void start()
    {
        _thread.start();
    }

    /**
     * Set the name of the worker thread
     * @param name the name to assign
     */
    public void setName(String name)
    {
        _thread.setName(name);
    }

    /**
     * Get the name of the worker thread
     * @return the name
     */
    public String getName()
    {
        return _thread.getName();
    }

    /**
     * Check to see if the thread is working. This can be used, for example,
     * to determine when a thread is done with a task.
     * @return <code>true</code> if the thread is busy, in a call to doWork()
     */
    public boolean isWorking()
    {
        return _working;
    }

    /**
     * Stop the thread at the first possible opportunity.
     */
    public void dispose()
    {
        // The flag is set before notify so that a waiting run loop sees it when it wakes.
        _dispose = true;
        synchronized (this) {
            this.notify();
        }
    }

    /**
     * Wait for the thread to finish processing
     */
    public void join (long timeout) throws InterruptedException
    {
        _thread.join (timeout);
    }

    /**
     * Set the priority of the worker thread.
     * @param priority the thread priority to set
     */
    public void setPriority(int priority)
    {
        _thread.setPriority(priority);
    }

    /**
     * check to see if the current thread is this thread
     * @return <code>true</code> if the current thread is this thread
     */
    public boolean inWorker()
    {
        return (_thread == Thread.currentThread());
    }

    /**
     * Get the handle of the current worker thread. This is
     * useful if manipulating threads manually.
     * @return the handle of the worker thread
     */
    public Thread getWorkerThread()
    {
        return _thread ;
    }

    /**
     * Check to see if this thread can be safely shutdown
     *
     * @return <code>true</code> if the thread should be shutdown
     */
    protected boolean shutdownReady()
    {
        return _dispose;
    }

    /**
     * Get a historical, but inaccurate, stack trace of the worker
     * thread. Since accurate information on the stack depends upon
     * the thread being suspended, and suspending a thread is not
     * generally safe, this method will provide whatever information
     * is "current" on the thread stack.
     *
     * @return the stack trace
     * @see Thread#getStackTrace
     */
    public StackTraceElement[] getStackTrace()
    {
        return _thread.getStackTrace();
    }

    public void run()
    {
        // Each pass checks haveWorkToDo under the monitor; when it reports nothing, the thread
        // waits for receivedWork or dispose.
        while (shutdownReady() == false) {
            // Wait for work
            synchronized(this) {
                // _have_work is cleared under the same lock that receivedWork sets it, so a signal
                // that arrives after this check still ends the wait.
                if (haveWorkToDo() == false) {
                    _have_work = false;
                    do {
                        try {
                            // A timed wait, so a lost notify stalls the loop for at most 100
                            // seconds; interrupts are ignored.
                            wait(100000);
                        } catch (InterruptedException ex) {
                        }
                    } while (_have_work == false && shutdownReady() == false);
                    // After waking, the loop goes back to the top to check dispose and
                    // haveWorkToDo again instead of working straight away.
                    continue;
                }
            }

            // Do the work
            _working = true;
            // _working is reset even if doWork throws, but the exception then ends the thread
            // without calling finish.
            try {
                doWork();
            } finally {
                _working = false;
            }
        }

        // finish only runs after a normal dispose.
        finish();
    }

    /**
     * Indicate if the thread has any work to do
     * @return true if work is ready to be performed
     */
    public abstract boolean haveWorkToDo();

    /**
     * Actually do something that is useful for the thread
     */
    public abstract void doWork();

    /**
     * override to perform needed cleanup before thread termination
     */
    protected void finish() {}

    /**
     * Signal that the thread has received or created job requests
     * to process
     */
    public void receivedWork() {
        synchronized (this) {
            // The flag and the notify are both done under the lock, so the wait loop in run cannot
            // miss them.
            _have_work = true;
            this.notify();
        }
    }

    private volatile boolean _dispose = false;
    private volatile boolean _working = false;
    private boolean _have_work = false;

    protected final Thread _thread;

}
