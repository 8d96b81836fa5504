package com.aldelix.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Walks the samples of a {@link TimeSeries} in order, and tells the time of the sample last
 * returned.
 */
public class TimeSeriesEnumeration implements Enumeration
{
    /**
     * @param samples the samples (Timed), walked as they are when the walk reaches them.
     */
    public TimeSeriesEnumeration(Vector samples)
    {
        _samples = samples;
    }

    public boolean hasMoreElements()
    {
        // The size is read on every call, so samples appended during the walk are included.
        return _index < _samples.size();
    }

    public Object nextElement()
    {
        if (_index >= _samples.size())
            throw new NoSuchElementException();
        _current = _samples.elementAt(_index++);
        return _current;
    }

    /**
     * @return the time of the sample last returned by {@link #nextElement()}, or 0 before the
     * first.
     */
    public long getTime()
    {
        // Before the first nextElement, or for an element that is not Timed, the time is 0.
        if (_current instanceof Timed)
            return ((Timed)_current).getTime();
        return 0;
    }

    private final Vector _samples;
    private int _index = 0;
    private Object _current = null;
}
