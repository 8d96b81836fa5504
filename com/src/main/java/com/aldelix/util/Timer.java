package com.aldelix.util;

/**
 * Calls its listener each time the interval elapses, on a daemon thread of its own, from
 * {@link #start()} until {@link #stopTimer()}. A one-shot use stops the timer in the callback.
 */
public class Timer
{
    /**
     * @param interval milliseconds between calls.
     */
    public Timer(long interval)
    {
        if (interval <= 0)
            throw new IllegalArgumentException("interval: " + interval);
        _interval = interval;
    }

    public synchronized void setListener(TimerListener listener)
    {
        _listener = listener;
    }

    /**
     * Starts counting; the first call comes one interval from now. Does nothing if the timer is
     * already running.
     */
    public synchronized void start()
    {
        if (_thread != null)
            return;
        // The first call comes one interval after start, not at once.
        _deadline = System.currentTimeMillis() + _interval;
        _thread = new Thread("Timer(" + _interval + "ms)")
        {
            @Override
            public void run()
            {
                runTimer(this);
            }
        };
        _thread.setDaemon(true);
        _thread.start();
    }

    /**
     * Stops the timer; no call is made after this returns, except one already in progress.
     */
    public synchronized void stopTimer()
    {
        // Clearing _thread is the stop signal: the timer thread checks it against itself and
        // exits. A later start() makes a new thread, and the old one exits the same way.
        _thread = null;
        // Wakes the waiting thread so it exits now instead of when its wait runs out.
        notifyAll();
    }

    /**
     * Starts the current interval over, so the next call comes one full interval from now.
     */
    public synchronized void reset()
    {
        _deadline = System.currentTimeMillis() + _interval;
        // Wakes the timer thread so it recomputes its wait against the new deadline.
        notifyAll();
    }

    private void runTimer(Thread self)
    {
        while (true)
        {
            TimerListener listener;
            synchronized (this)
            {
                // Wait for the deadline, leaving as soon as this thread is no longer the timer's.
                long now = System.currentTimeMillis();
                while (_thread == self && now < _deadline)
                {
                    try
                    {
                        wait(_deadline - now);
                    }
                    catch (InterruptedException e)
                    {
                        // An interrupt ends the timer just as stopTimer does.
                        _thread = null;
                        return;
                    }
                    now = System.currentTimeMillis();
                }
                if (_thread != self)
                    return;
                _deadline += _interval;
                // a slow listener does not make the timer fire in bursts to catch up
                if (_deadline < now)
                    _deadline = now + _interval;
                listener = _listener;
            }
            // The listener is called outside the lock, so it can call stopTimer or reset, and
            // other threads are not blocked while it runs.
            if (listener != null)
                listener.timeElapsed(this);
        }
    }

    private final long _interval;
    private TimerListener _listener;
    private Thread _thread;
    private long _deadline;
}
