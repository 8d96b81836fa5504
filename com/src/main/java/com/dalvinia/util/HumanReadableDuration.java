/*
 * Holds a duration split into minutes, seconds and milliseconds, and formats it for display
 * through TextFactory. fromMilliseconds splits a total and toMilliseconds recombines it. roundTo
 * supplies the rounding that roundToSeconds and toString rely on.
 */
package com.dalvinia.util;

import com.aldelix.util.TextFactory;

public class HumanReadableDuration
{
    public HumanReadableDuration(final long minutes, final long seconds, final long milliseconds)
    {
        super();
        this.minutes = minutes;
        this.seconds = seconds;
        this.milliseconds = milliseconds;
    }

    public static HumanReadableDuration fromDuration(final Duration duration)
    {
        return fromMilliseconds(duration.toMilliSeconds());
    }

    public static HumanReadableDuration fromMilliseconds(final long milliseconds)
    {
        // Integer division does the split: 125,400 ms gives 125 seconds with 400 ms left, then 2
        // minutes with 5 seconds left.
        final long total_seconds = milliseconds / 1000;
        final long milliseconds_remainder = milliseconds - 1000 * total_seconds;
        final long total_minutes = total_seconds / 60;
        final long seconds_remainder = total_seconds - 60 * total_minutes;
        return new HumanReadableDuration(total_minutes, seconds_remainder, milliseconds_remainder);
    }

    public long toMilliseconds()
    {
        return minutes * 60 * 1000 + seconds * 1000 + milliseconds;
    }

    /**
     * Returns a normalized copy of this duration, where the number of milliseconds is rounded +/- 500 milliseconds.
     */
    public HumanReadableDuration roundToSeconds()
    {
        return fromMilliseconds(roundTo(this.toMilliseconds(), 1000));
    }

    private static long roundTo(final long milliseconds, final long rounding_factor)
    {
        final long f = rounding_factor;
        // Adding half the factor before the truncating division rounds halves up for non-negative
        // values: 1,499 with factor 1000 gives 1,000, and 1,500 gives 2,000.
        return ((milliseconds+f/2) / f) * f;
    }

    @Override
    public String toString()
    {
        final long displayed_tenth_of_seconds = 1;
        final long tenth_of_seconds = 100;
        // Totals under 100 ms are shown as a plain millisecond count instead of in tenths of
        // seconds.
        if (toMilliseconds() < (displayed_tenth_of_seconds * tenth_of_seconds))
        {
            return TextFactory.getText("HumanReadableMilliseconds.x_milliseconds", toMilliseconds());
        }

        StringBuilder sb = new StringBuilder();

        // The copy is rounded to the nearest 100 ms first, so 61,260 ms becomes 61,300 ms: 1
        // minute, 1 second and 300 ms. The text then receives seconds 1 and tenths 3, with the
        // minutes part added only when it is nonzero.
        HumanReadableDuration rounded_copy = HumanReadableDuration.fromMilliseconds(roundTo(toMilliseconds() , tenth_of_seconds));
        if (rounded_copy.minutes != 0)
        {
            sb.append(TextFactory.getText("HumanReadableMilliseconds.x_minutes", rounded_copy.minutes) + " ");
        }
        sb.append(TextFactory.getText("HumanReadableMilliseconds.x_tenth_of_seconds", rounded_copy.seconds, rounded_copy.milliseconds / tenth_of_seconds) + " ");

        // trim drops the space appended after the last part.
        return sb.toString().trim();
    }

    public final long minutes;
    public final long seconds;
    public final long milliseconds;
}
