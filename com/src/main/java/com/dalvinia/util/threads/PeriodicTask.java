package com.dalvinia.util.threads;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.util.Clock;
import com.dalvinia.util.Duration;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Calls runTask repeatedly on one thread, paced by a Clock, until the runner clears the active
 * thread.
 */
public abstract class PeriodicTask implements Runnable
{
    /**
     * Construct a PeriodicTask that pauses according to the specified Clock's tick rate.
     *
     * @param clock the clock to use for pacing
     */
    public PeriodicTask(Clock clock)
    {
        this(clock, null);
    }

    /**
     * Construct a PeriodicTask that pauses according to a given Clock's tick rate and which
     * synchronizes on another lock.
     *
     * @param clock the clock to use for pacing
     * @param lock  the lock object to use -- PeriodicTask will hang on this instead of its own object
     */
    public PeriodicTask(Clock clock, Object lock)
    {
        _clock = clock;

        if (lock == null)
            lock = this;

        _lock = lock;
        // The schedule starts at construction time; with the default 15 second interval the first
        // run is due 15 seconds after that.
        _next_sample_collection_time = _clock.getTime();
        setInterval(15, TimeUnit.SECONDS);
        setEarlyWakeupThreshold(20, TimeUnit.MILLISECONDS);
    }

    /**
     * Set the time between successive updates.
     *
     * @param interval_time  the amount of time between updates
     */
    public void setInterval(Duration interval_time)
    {
        setInterval(interval_time.value, interval_time.units.time_unit);
    }

    /**
     * Set the time between successive updates.
     *
     * @param interval_time  the amount of time between updates
     * @param unit the unit for interval_time
     */
    public void setInterval(long interval_time, TimeUnit unit)
    {
        if (interval_time <= 0)
            throw new IllegalArgumentException("Invalid interval: " + interval_time + " <= 0");

        // Converted into clock units, the unit every internal time field uses.
        long converted_interval_cu = _clock.units.convert(interval_time, unit);

        synchronized (_lock) {
            // A wakeup that is not already due is shifted by the change in interval, keeping the
            // same phase. Example: due in 10 s, interval changed from 15 to 5 s, so it becomes due
            // in 0 s.
            if (_next_sample_collection_time - _clock.getTime() > _early_wakeup_threshold_cu)
                _next_sample_collection_time += converted_interval_cu - _interval_cu;

            _interval_cu = converted_interval_cu;
            // Wakes the waiting task so it re-checks its wait against the new schedule.
            _lock.notifyAll();
        }
    }

    /**
     * Get the time between successive updates.
     * @param unit the unit to use for the returned value
     * 
     * @return  the amount of time between updates
     */
    public long getInterval(TimeUnit unit)
    {
        synchronized (_lock) {
            return unit.convert(_interval_cu, _clock.units);
        }
    }

    /**
     * Get the time between successive updates.
     * 
     * @return  the amount of time between updates
     */
    public Duration getInterval()
    {
        return Duration.millisecondsToDuration(getInterval(TimeUnit.MILLISECONDS));
    }

    /**
     * Set the amount of time before the user-specified scheduled wakeup time when it is acceptable for the
     * pauseForNextUpdate function to return.
     *
     * @param time_diff  acceptable deviation before the scheduled wakeup time
     */
    public void setEarlyWakeupThreshold(Duration time_diff)
    {
        setEarlyWakeupThreshold(time_diff.value, time_diff.units.time_unit);
    }

    /**
     * Set the amount of time before the user-specified scheduled wakeup time when it is acceptable for the
     * pauseForNextUpdate function to return.
     *
     * @param time_diff  acceptable deviation before the scheduled wakeup time
     * @param unit the unit for time_diff
     */
    public void setEarlyWakeupThreshold(long time_diff, TimeUnit unit)
    {
        if (time_diff < 0)
            throw new IllegalArgumentException("Invalid wakup threshold: " + time_diff + " < 0");

        synchronized (_lock) {
            _early_wakeup_threshold_cu = _clock.units.convert(time_diff, unit);
        }

        // we don't need to notify anyone because neither the next scheduled wakeup time nor the current
        // wait duration has been affected
    }

    /**
     * Change the time when the next update pauseForNextUpdate/runTask cycle occurs.
     *
     * @param offset  the particular amount to delay the next update.
     * @param unit the unit for offset
     * @param onlyIfEarlier  only reschedule if the scheduled wakeup time is later than the provided offset
     */
    public void rescheduleIn(long offset, TimeUnit unit, boolean onlyIfEarlier)
    {
        // The target time is computed before taking the lock, so time spent waiting for the lock
        // is not added.
        long next_wakeup_cu = _clock.getTime() + _clock.units.convert(offset, unit);

        synchronized (_lock) {
            // Times are compared by subtraction so the comparison still works if clock values wrap
            // around.
            if (!onlyIfEarlier || next_wakeup_cu - _next_sample_collection_time < 0) {
                _next_sample_collection_time = next_wakeup_cu;
                _lock.notifyAll();
            }
        }
    }

    /**
     * Change the time when the next update pauseForNextUpdate/runTask cycle occurs.
     *
     * @param offset  the particular amount to delay the next update.
     * @param onlyIfEarlier  only reschedule if the scheduled wakeup time is later than the provided offset
     */
    public void rescheduleIn(Duration offset, boolean onlyIfEarlier)
    {
        rescheduleIn(offset.value, offset.units.time_unit, onlyIfEarlier);
    }

    /**
     * Get the time when the next update pauseForNextUpdate/runTask cycle occurs.
     *
     * @return the time when the next update happens according to this.clock
     */
    public long getScheduledWakeupClockTime()
    {
        synchronized (_lock) {
            return _next_sample_collection_time;
        }
    }


    /**
     * The method that implements or overrides code which should run once during every sampling interval.
     *
     * The code run after pauseForNextUpdate returns as part of the loop contained in run().
     */
    abstract protected void runTask() throws Exception;

    /**
     * Run this.runTask(), passing any Exception or VirtualMachineError it throws to handleException.
     */
    protected final void tryRunTask()
    {
        if (DEBUG_TIMING)
            Debug.log.out("PeriodicTask(" + Thread.currentThread().getName() + ") running task");

        // VirtualMachineError is passed to the handler too, so the loop can keep running; other
        // Errors end the thread.
        try {
            runTask();
        } catch (Exception ex) {
            handleException(ex);
        } catch (VirtualMachineError vme) {
            handleException(vme);
        }
    }

    /**
     * runOperationLoop Runs where the {@code while (checkRunning())} loop starts.
     * <p>
     * Code in runOperationLoop not in the developer-implemented runTask() will execute not only when the
     * task is running, but also after the task is stopped but before the task terminates execution.
     */
    protected void runOperationLoop()
    {
        // An interrupted pause still runs the task, so an interrupt causes an early run rather
        // than a skipped one.
        while (checkRunning()) {
            try {
                pauseForNextUpdate();
            } catch (InterruptedException ex) {
                handleException(ex);
            }

            tryRunTask();
        }
    }

    @Override
    public void run()
    {
        // The whole loop holds the lock; timedWait releases it while waiting, which lets setters
        // and stop get in.
        synchronized (getLock()) {
            runOperationLoop();
        }
    }

    public final Object getLock()
    {
        return _lock;
    }

    public final Clock getClock()
    {
        return _clock;
    }

    protected void handleException(Throwable ex)
    {
        Debug.log.out("PeriodicEvent - exception during event loop", ex);
    }

    protected boolean checkRunning()
    {
        // Running only while the runner's active thread is this thread; stop and a later start
        // both make this false.
        return (_active_thread.get() == Thread.currentThread());
    }

    protected boolean terminate()
    {
        // Clears the active thread only if it is still this thread, leaving any newer thread in
        // place.
        return _active_thread.compareAndSet(Thread.currentThread(), null);
    }


    /**
     * pause the PeriodicTask until it is time for the next update
     *
     * @throws InterruptedException if the thread is interrupted (see Object.wait)
     */
    protected void pauseForNextUpdate() throws InterruptedException
    {
        synchronized (_lock) {
            long clock_time = _clock.getTime(), next_wait = _interval_cu;

            // A wakeup further off than the early wakeup threshold, as set by rescheduleIn, is waited
            // for as it is. Otherwise advance to the time when our next scheduled wakeup will occur;
            // a nearer one is the wakeup that the last pause already returned early for.
            if (_next_sample_collection_time - clock_time > _early_wakeup_threshold_cu)
                next_wait = _next_sample_collection_time - clock_time;
            else
                next_wait -= (clock_time - _next_sample_collection_time) % _interval_cu;
            // When the current time is exactly on a due time, the result is a full interval rather
            // than 0.
            _next_sample_collection_time = clock_time + next_wait;

            do {
                if (DEBUG_TIMING)
                    Debug.log.out("PeriodicTask(" + Thread.currentThread().getName() + ") waiting for "
                        + next_wait + ' ' + _clock.units);
                _clock.units.timedWait(_lock, next_wait);

                clock_time = _clock.getTime();
                next_wait = _next_sample_collection_time - clock_time;
            } while (next_wait > _early_wakeup_threshold_cu && checkRunning());
        }
    }


    /**
     * The next time at which the PeriodicTask will wake up to run again, in clock units.
     */
    private long _next_sample_collection_time;

    /**
     * The inter-update delay time.
     */
    private long _interval_cu;

    /**
     * How long before the scheduled wakeup time pauseForNextUpdate may return.
     */
    private long _early_wakeup_threshold_cu;


    /**
     * Owned by PeriodicTaskRunner; null means no thread should be running the task.
     */
    final AtomicReference<Thread> _active_thread = new AtomicReference<>(null);

    private final Object _lock;
    public final Clock _clock;


    public static boolean DEBUG_TIMING = DebugProperties.getDebugState(PeriodicTask.class.getSimpleName() + ".timing");
}
