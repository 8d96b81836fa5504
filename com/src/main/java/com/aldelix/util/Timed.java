package com.aldelix.util;

/**
 * Something that happened, or was measured, at a point in time.
 */
public interface Timed
{
    /**
     * @return the time in milliseconds since 1970.
     */
    public long getTime();

    /**
     * The time is in milliseconds since 1970, the same as getTime.
     */
    public void setTime(long time);
}
