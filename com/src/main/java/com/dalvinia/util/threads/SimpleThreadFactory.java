/*
 * Creates threads from settings held in volatile fields, which can be changed between calls and
 * are read fresh for each new thread. Names are the prefix followed by a counter. A null group,
 * null daemon flag or out-of-range priority leaves the Thread default in place, and clone copies
 * the settings to a new factory.
 */
package com.dalvinia.util.threads;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A Thread Factory that sets thread properties as it creates threads.
 */
public class SimpleThreadFactory implements Cloneable, ThreadFactory
{
    @Override
    public Thread newThread(Runnable runnable)
    {
        // The counter starts at 1, giving "Thread 1", "Thread 2" by default; a stack size of 0
        // asks the JVM for its default, and a null group lets Thread choose one.
        Thread thread = new Thread(_group, runnable, _thread_name_prefix + _thread_number.incrementAndGet(), _stack_size);
        // Reading the volatile once keeps the null check and the use consistent if another thread
        // changes it meanwhile.
        Boolean daemon = _daemon;

        if (daemon != null)
            thread.setDaemon(daemon);

        int priority = _priority;

        // The default priority 0 lies below MIN_PRIORITY (1), so an unset priority keeps the one
        // the new thread inherits.
        if (Thread.MIN_PRIORITY <= priority && priority <= Thread.MAX_PRIORITY)
            thread.setPriority(priority);

        return thread;
    }

    /**
     * The shallow copy shares the same AtomicInteger, so a clone continues the original's
     * numbering rather than restarting at 1.
     */
    @Override
    public SimpleThreadFactory clone()
    {
        try {
            return (SimpleThreadFactory)super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    public void setThreadGroup(ThreadGroup thread_group)
    {
        _group = thread_group;
    }

    public ThreadGroup getThreadGroup()
    {
        return _group;
    }

    public void setStackSize(long size)
    {
        if (size < 0)
            throw new IllegalArgumentException("Invalid stack size: " + size);

        _stack_size = size;
    }

    public long getStackSize()
    {
        return _stack_size;
    }

    public void setDaemon(Boolean daemon)
    {
        _daemon = daemon;
    }

    public Boolean getDaemon()
    {
        return _daemon;
    }

    public void setPriority(int priority)
    {
        _priority = priority;
    }

    public int getPriority()
    {
        return _priority;
    }

    public void setThreadNamePrefix(String thread_name_prefix)
    {
        if (thread_name_prefix == null)
            throw new NullPointerException();

        _thread_name_prefix = thread_name_prefix;
    }





    private volatile ThreadGroup _group = null;
    private volatile long _stack_size = 0;
    private volatile Boolean _daemon = null;
    private volatile int _priority = 0;
    private volatile String _thread_name_prefix = "Thread ";
    private final AtomicInteger _thread_number = new AtomicInteger();
}
