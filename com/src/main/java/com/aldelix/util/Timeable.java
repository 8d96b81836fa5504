package com.aldelix.util;

import com.dalvinia.util.Clock;

import java.io.Serializable;
import java.util.Observable;
import java.util.concurrent.TimeUnit;

/**
 * Base of the things of the model that take place over a span of time (pages, test cases, tests,
 * processes): a start time, a stop time, and for things still to run, a planned duration and a
 * sampling interval. It is {@link Observable}, so subclasses can tell observers about changes.
 * <p>
 * Start and stop times are kept in milliseconds since 1970 (0 means not set). A start can also be
 * taken on a finer {@link Clock}; the stop is then taken on the same clock, and the span measured
 * on it.
 */
public class Timeable extends Observable implements Serializable, Cloneable
{
    public Timeable()
    {
    }

    //  Start and stop

    public long getStartTime()
    {
        return _lStartTime;
    }

    public void setStartTime(long start_time)
    {
        // A start set directly in milliseconds drops the clock reading, so measureTime falls back
        // to the millisecond fields.
        _lStartTime = start_time;
        _bStartTicksValid = false;
    }

    public long getStopTime()
    {
        return _lStopTime;
    }

    /**
     * @return the stop time as read on the given clock.
     */
    public long getStopTime(Clock clock)
    {
        // The exact tick reading is used only when asked for the very clock it was taken on;
        // otherwise the stop time is converted from milliseconds.
        if (_bStopTicksValid && clock == _clock)
            return _lStopTicks;
        return Clock.CURRENT_TIME.convertTo(_lStopTime, clock);
    }

    public void setStopTime(long stop_time)
    {
        _lStopTime = stop_time;
        _bStopTicksValid = false;
    }

    /**
     * Moves the stop time by the given number of milliseconds (later for a positive delta).
     */
    public void adjustStopTime(long delta)
    {
        // This goes through setStopTime, so the stop tick reading is dropped and later spans are
        // measured in milliseconds.
        setStopTime(_lStopTime + delta);
    }

    /**
     * Marks the start: sets the start time (milliseconds since 1970) and clears the stop time.
     */
    public void start(long start_time)
    {
        start(start_time, Clock.CURRENT_TIME);
    }

    /**
     * Marks the start at a time read on the given clock, and clears the stop time. The stop will
     * be taken on the same clock.
     */
    public void start(long start_time, Clock clock)
    {
        _clock = clock;
        _lStartTicks = start_time;
        _bStartTicksValid = true;
        // The start is also kept in milliseconds, so getStartTime and serialization have a value
        // that does not depend on the clock.
        _lStartTime = clock.convertTo(start_time, Clock.CURRENT_TIME);
        _lStopTime = 0;
        _bStopTicksValid = false;
        _bRunning = true;
    }

    /**
     * Marks the end: sets the stop time to now, read on the clock of the start.
     */
    public void stop()
    {
        // If stop is called without a clock-based start, the stop is read on the wall clock.
        Clock clock = _clock == null ? Clock.CURRENT_TIME : _clock;
        _lStopTicks = clock.getTime();
        _bStopTicksValid = true;
        _clock = clock;
        // The stop is recorded both as ticks and as milliseconds, so the span can be measured on
        // the same clock and the stop time can still be shown.
        _lStopTime = clock.convertTo(_lStopTicks, Clock.CURRENT_TIME);
        _bRunning = false;
    }

    //  Spans

    /**
     * @return true from {@link #start(long)} to {@link #stop()}.
     */
    public boolean isActive()
    {
        return _bRunning;
    }

    /**
     * @return the milliseconds from start to stop, or from start to now while active.
     */
    public long getElapsedTime()
    {
        return measureTime();
    }

    /**
     * @return the duration predicted by {@link #predictDuration()} when there is one, otherwise
     * the milliseconds from start to stop, or from start to now while active.
     */
    public long getDuration()
    {
        // Unlike getElapsedTime, a predicted duration takes precedence over the measured one.
        Long predicted = predictDuration();
        if (predicted != null)
            return predicted.longValue();
        return measureTime();
    }

    /**
     * @return {@link #getDuration()} for display.
     */
    public String getDurationString()
    {
        return DateUtil.toDurationString(getDuration(), 1);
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
     * @return true once the time run reaches the planned duration (at once when none is planned).
     */
    public boolean isDone()
    {
        // With no planned duration (0) this is true at once, because the measured time is never
        // below 0 on the millisecond path.
        return measureTime() >= _lPlannedDuration;
    }

    /**
     * @return the time run as a percentage of the planned duration, 0 to 100 (100 when none is
     * planned).
     */
    public int getPercentageDone()
    {
        if (_lPlannedDuration <= 0)
            return 100;
        // 1500 ms run of 6000 planned gives 25. The result is clamped to 0..100 once the run goes
        // past the plan.
        long percent = measureTime() * 100 / _lPlannedDuration;
        return (int)Math.max(0, Math.min(100, percent));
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

    /**
     * Start to stop (start to now while active), on the clock of the start when both ends were
     * read on it.
     */
    private long measureTime()
    {
        // CURRENT_TIME readings already are milliseconds, so only a different clock needs its own
        // tick arithmetic.
        if (_bStartTicksValid && _clock != null && _clock != Clock.CURRENT_TIME)
        {
            long end;
            if (_bRunning)
                end = _clock.getTime();
            else if (_bStopTicksValid)
                end = _lStopTicks;
            else
                return _lStopTime - _lStartTime;
            // TimeUnit.convert truncates; with nanosecond units, 1,999,999 ticks become 1 ms.
            return TimeUnit.MILLISECONDS.convert(end - _lStartTicks, _clock.units);
        }
        if (_bRunning)
            return System.currentTimeMillis() - _lStartTime;
        // With no stop time set (0) there is no span to measure.
        if (_lStopTime == 0)
            return 0;
        return _lStopTime - _lStartTime;
    }

    private long _lStartTime = 0;
    private long _lStopTime = 0;
    private long _lPlannedDuration = 0;
    private long _lInterval = 0;
    /**
     * Not transient, so an object deserialized while active measures against
     * System.currentTimeMillis.
     */
    private boolean _bRunning = false;

    /** Clock of the last start or stop, and its readings; only meaningful in this run. */
    private transient Clock _clock = null;
    /**
     * Transient: after deserialization the valid flags are false and _clock is null, so spans come
     * from the millisecond fields and stop() reads the wall clock.
     */
    private transient long _lStartTicks;
    private transient long _lStopTicks;
    private transient boolean _bStartTicksValid = false;
    private transient boolean _bStopTicksValid = false;

    static final long serialVersionUID = 6025816151716442658L;
}
