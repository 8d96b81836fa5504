package com.aldelix.util;

import java.io.Serializable;

/**
 * A number with the time it applies to, e.g. a point of a curve in a {@link TimeSeries}.
 */
public class TimedNumber implements Timed, Serializable
{
    /**
     * @param time milliseconds since 1970.
     */
    public TimedNumber(long time, Number value)
    {
        // The value is kept as given and may be null; toString then shows "null".
        _lTime = time;
        _value = value;
    }

    public long getTime()
    {
        return _lTime;
    }

    public void setTime(long time)
    {
        _lTime = time;
    }

    public String toString()
    {
        return _lTime + ": " + _value;
    }

    private long _lTime;
    private Number _value;
    /**
     * Changing this value makes previously serialized samples unreadable.
     */
    static final long serialVersionUID = -2271547358116618233L;
}
