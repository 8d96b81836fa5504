package com.aldelix.util;

/**
 * Told by a {@link Timer} each time its interval has elapsed.
 */
public interface TimerListener
{
    /**
     * Called on the timer's own thread.
     */
    public void timeElapsed(Timer timer);
}
