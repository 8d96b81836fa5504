/*
 * Builds a PeriodicTask with an empty runTask and a one-second interval, moves its next wakeup
 * with rescheduleIn, and checks what pauseForNextUpdate does afterwards: it returns near the moved
 * wakeup, and when that wakeup lies within the early-wakeup threshold the schedule moves on by one
 * interval.
 */
package com.dalvinia.util.threads;

import static org.junit.Assert.*;

import com.dalvinia.util.Clock;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * When a task's pause ends after rescheduling.
 */
public class PeriodicTaskTest
{
    private static PeriodicTask newTask()
    {
        PeriodicTask task = new PeriodicTask(Clock.CURRENT_TIME)
        {
            @Override
            protected void runTask()
            {
            }
        };
        task.setInterval(1, TimeUnit.SECONDS);
        return task;
    }

    @Test
    public void pauseEndsAtRescheduledWakeup() throws Exception
    {
        PeriodicTask task = newTask();
        // 100 ms replaces the 1000 ms interval; the 600 ms bound leaves slack for a slow machine
        // but still fails a pause that waits the full interval.
        task.rescheduleIn(100, TimeUnit.MILLISECONDS, false);

        long start = System.currentTimeMillis();
        task.pauseForNextUpdate();
        long waited = System.currentTimeMillis() - start;
        assertTrue("waited " + waited + " ms", waited < 600);
    }

    @Test
    public void wakeupWithinEarlyThresholdIsNotRunAgain() throws Exception
    {
        PeriodicTask task = newTask();
        // 200 ms exceeds the 100 ms left before the wakeup, so the wakeup falls within the
        // threshold.
        task.setEarlyWakeupThreshold(200, TimeUnit.MILLISECONDS);
        // As a pause leaves it that returned 100 ms before its wakeup.
        task.rescheduleIn(100, TimeUnit.MILLISECONDS, false);
        long due = task.getScheduledWakeupClockTime();

        task.pauseForNextUpdate();
        // Expected value: the wakeup read before the pause plus the 1000 ms interval.
        assertEquals("one interval on", due + 1000, task.getScheduledWakeupClockTime());
    }
}
