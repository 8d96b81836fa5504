package com.aldelix.util;

import java.io.Serializable;

/**
 * Base of the things of the model that take place over a span of time: a start time, a stop
 * time, and for things still to run, a planned duration and a sampling interval. Times are in
 * milliseconds since 1970; 0 means not set.
 */
public class Timeable implements Serializable, Cloneable
{
    public Timeable()
    {
    }

    public long getStartTime()
    {
        return _lStartTime;
    }

    public void setStartTime(long start_time)
    {
        _lStartTime = start_time;
    }

    public long getStopTime()
    {
        return _lStopTime;
    }

    public void setStopTime(long stop_time)
    {
        _lStopTime = stop_time;
    }

    /**
     * Marks the start: sets the start time and clears the stop time.
     */
    public void start(long start_time)
    {
        _lStartTime = start_time;
        _lStopTime = 0;
        _bRunning = true;
    }

    /**
     * Marks the end: sets the stop time to now.
     */
    public void stop()
    {
        _lStopTime = System.currentTimeMillis();
        _bRunning = false;
    }

    /**
     * @return the time measured from start to stop, or from start to now while running (between
     * {@link #start(long)} and {@link #stop()}).
     */
    public long getElapsedTime()
    {
        if (_bRunning)
            return System.currentTimeMillis() - _lStartTime;
        return _lStopTime - _lStartTime;
    }

    /**
     * @return the duration predicted by {@link #predictDuration()} when there is one, otherwise
     * the time from start to stop.
     */
    public long getDuration()
    {
        Long predicted = predictDuration();
        if (predicted != null)
            return predicted.longValue();
        return _lStopTime - _lStartTime;
    }

    /**
     * Subclasses that can estimate how long they take (e.g. from configured speeds) return the
     * estimate here.
     *
     * @return the predicted duration in milliseconds, or null when there is none.
     */
    protected Long predictDuration()
    {
        return null;
    }

    /**
     * @return how long it is meant to run, in milliseconds.
     */
    public long getPlannedDuration()
    {
        return _lPlannedDuration;
    }

    public void setPlannedDuration(long planned_duration)
    {
        _lPlannedDuration = planned_duration;
    }

    /**
     * @return the time between two samples or steps, in milliseconds.
     */
    public long getInterval()
    {
        return _lInterval;
    }

    public void setInterval(long interval)
    {
        _lInterval = interval;
    }

    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    private long _lStartTime = 0;
    private long _lStopTime = 0;
    private long _lPlannedDuration = 0;
    private long _lInterval = 0;
    private boolean _bRunning = false;
    static final long serialVersionUID = 6025816151716442658L;
}
