package com.aldelix.util;

import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats dates, durations and elapsed times for display.
 * <p>
 * Durations and elapsed times are given in milliseconds and shown as
 * <code>[h:]m:ss[.fff]</code>. The format number chooses the smallest unit shown (the value is
 * rounded to it) and the layout:
 * <ul>
 * <li>0 - hundredths of a second: "1.23", "2:05.43"</li>
 * <li>1 - whole seconds, hours always shown: "0:00:05", "1:02:05"</li>
 * <li>2 - milliseconds: "1.234", "2:05.432"</li>
 * <li>3 - whole seconds, minutes always shown: "0:05", "2:05", "1:02:05"</li>
 * <li>4 - whole minutes, as hours and minutes: "0:01", "1:30"</li>
 * <li>5 - tenths of a second: "0.5", "2:05.4"</li>
 * </ul>
 * Hours and minutes are left out of a duration while they are zero (except where the format
 * always shows them); an elapsed time always shows hours, minutes and seconds.
 */
public class DateUtil
{
    /** Format number: hundredths of a second. */
    private static final int FORMAT_HUNDREDTHS = 0;
    /** Format number: whole seconds, hours always shown. */
    private static final int FORMAT_LONG = 1;
    /** Format number: milliseconds. */
    private static final int FORMAT_MILLIS = 2;
    /** Format number: whole seconds, minutes always shown. */
    private static final int FORMAT_MEDIUM = 3;
    /** Format number: whole minutes. */
    private static final int FORMAT_MINUTES = 4;
    /** Format number: tenths of a second. */
    private static final int FORMAT_TENTHS = 5;

    private static final long SECOND = 1000L;
    private static final long MINUTE = 60 * SECOND;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    /** Julian day number of 1 January 1970. */
    private static final int JULIAN_DAY_OF_EPOCH = 2440588;

    /** 1 January 2000, 00:00 UTC: nothing of the program was created before. */
    private static final long EARLIEST_CREATION_DATE = 946684800000L;

    //  Durations

    /**
     * @return the duration in the given format (see the class comment).
     */
    public static String toDurationString(long millis, int format)
    {
        return toDurationString(millis, format, null).toString();
    }

    /**
     * Appends the duration in the given format (see the class comment).
     *
     * @param buffer buffer to append to; when null a new one is made.
     * @return the buffer appended to.
     */
    public static StringBuffer toDurationString(long millis, int format, StringBuffer buffer)
    {
        return appendDuration(millis, format, false, buffer);
    }

    /**
     * @return the elapsed time in the given format, always with hours, minutes and seconds.
     */
    public static String toElapsedTimeString(long millis, int format)
    {
        return toElapsedTimeString(millis, format, null).toString();
    }

    /**
     * Appends the elapsed time in the given format, always with hours, minutes and seconds.
     *
     * @param buffer buffer to append to; when null a new one is made.
     * @return the buffer appended to.
     */
    public static StringBuffer toElapsedTimeString(long millis, int format, StringBuffer buffer)
    {
        return appendDuration(millis, format, true, buffer);
    }

    /**
     * @return the milliseconds as seconds with one decimal digit, e.g. 60240 gives "60.2 s".
     */
    public static String toSimpleSecondsString(long millis)
    {
        StringBuffer buffer = new StringBuffer();
        // Rounds the absolute value so the sign does not shift the rounding: -50 gives "-0.1 s".
        long tenths = Math.round(Math.abs(millis) / 100.0);
        if (millis < 0)
            buffer.append('-');
        buffer.append(tenths / 10);
        buffer.append(getDecimalSeparator());
        buffer.append(tenths % 10);
        buffer.append(" s");
        return buffer.toString();
    }

    /**
     * Prints a measured time given in nanoseconds, as milliseconds with three decimal digits
     * below one second ("12.345ms") and as seconds with three decimal digits above ("1.234s").
     * Meant for diagnostic dumps.
     */
    public static void writeMeasuredNanoTime(long nanos, PrintWriter out)
    {
        if (nanos < 0)
        {
            out.print('-');
            nanos = -nanos;
        }
        // Rounded to microseconds first. Example: 1234567 ns gives 1235 microseconds, printed
        // "1.235ms".
        long micros = (nanos + 500) / 1000;
        String unit = "ms";
        if (micros >= 1000000)
        {
            // a second or more: show seconds and milliseconds
            micros = (micros + 500) / 1000;
            unit = "s";
        }
        out.print(micros / 1000);
        out.print('.');
        long fraction = micros % 1000;
        // Pads the fraction to three digits, so 5 prints as "005".
        if (fraction < 100)
            out.print('0');
        if (fraction < 10)
            out.print('0');
        out.print(fraction);
        out.print(unit);
    }

    /**
     * Shared by the duration and elapsed-time methods: rounds to the unit of the format and
     * appends the fields.
     */
    private static StringBuffer appendDuration(long millis, int format, boolean elapsed, StringBuffer buffer)
    {
        if (buffer == null)
            buffer = new StringBuffer();
        // The sign goes out first and the absolute value is rounded, so -1500 and 1500 round
        // alike.
        if (millis < 0)
        {
            buffer.append('-');
            millis = -millis;
        }

        int decimals;
        long unit;
        switch (format)
        {
            case FORMAT_HUNDREDTHS: decimals = 2; unit = 10;     break;
            case FORMAT_MILLIS:     decimals = 3; unit = 1;      break;
            case FORMAT_TENTHS:     decimals = 1; unit = 100;    break;
            case FORMAT_MINUTES:    decimals = 0; unit = MINUTE; break;
            case FORMAT_LONG:
            case FORMAT_MEDIUM:
            // Formats 1 and 3, and any unknown number, round to whole seconds.
            default:                decimals = 0; unit = SECOND; break;
        }
        // Rounds half up to the unit of the format before splitting into fields, so carries reach
        // the higher fields. Example: 59999 ms in format 3 becomes 60000, shown "1:00". In format
        // 0, 125432 ms becomes 125430, shown "2:05.43".
        long rounded = ((millis + unit / 2) / unit) * unit;

        long hours = rounded / HOUR;
        long minutes = (rounded / MINUTE) % 60;
        long seconds = (rounded / SECOND) % 60;
        long fraction = rounded % SECOND;

        // Format 4 shows hours and minutes only; 5400000 ms gives "1:30".
        if (format == FORMAT_MINUTES)
        {
            buffer.append(hours);
            buffer.append(':');
            appendTwoDigits(buffer, minutes);
            return buffer;
        }

        // An elapsed time or format 1 always shows hours, and minutes then follow as two digits.
        boolean show_hours = elapsed || format == FORMAT_LONG || hours > 0;
        boolean show_minutes = show_hours || format == FORMAT_MEDIUM || minutes > 0;
        if (show_hours)
        {
            buffer.append(hours);
            buffer.append(':');
            appendTwoDigits(buffer, minutes);
            buffer.append(':');
            appendTwoDigits(buffer, seconds);
        }
        else if (show_minutes)
        {
            buffer.append(minutes);
            buffer.append(':');
            appendTwoDigits(buffer, seconds);
        }
        else
            buffer.append(seconds);

        if (decimals > 0)
        {
            buffer.append(getDecimalSeparator());
            // fraction holds milliseconds; keep its leading digits
            String digits = Long.toString(1000 + fraction).substring(1);
            buffer.append(digits, 0, decimals);
        }
        return buffer;
    }

    private static void appendTwoDigits(StringBuffer buffer, long value)
    {
        if (value < 10)
            buffer.append('0');
        buffer.append(value);
    }

    private static char getDecimalSeparator()
    {
        // Uses the default locale, so the separator may be a comma.
        return DecimalFormatSymbols.getInstance().getDecimalSeparator();
    }

    //  Dates

    /**
     * @return the date in the medium style of the default locale.
     */
    public static String toDateString(Date date)
    {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
    }

    /**
     * @return date and time in the medium style of the default locale.
     */
    public static String toDateTimeString(Date date)
    {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(date);
    }

    /**
     * @return time then date, each in the medium style of the default locale.
     */
    public static String toTimeDateString(Date date)
    {
        return DateFormat.getTimeInstance(DateFormat.MEDIUM).format(date) + " "
            + DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
    }

    /**
     * @return time then date of the given time in milliseconds since 1970.
     */
    public static String toTimeDateString(long time)
    {
        return toTimeDateString(new Date(time));
    }

    /**
     * @return date and time as "MM/dd/yyyy HH:mm:ss", whatever the locale.
     */
    public static String toSimpleDateTimeStringUS(Date date)
    {
        // Locale.US fixes the digits and layout whatever the default locale.
        return new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US).format(date);
    }

    /**
     * @return the Julian day number of the calendar day (in the default time zone) holding the
     * given time, so the difference of two results counts calendar days.
     */
    public static int getJulianDay(long time)
    {
        // Adding the zone offset moves day boundaries to local midnight.
        long local = time + TimeZone.getDefault().getOffset(time);
        // floorDiv, not plain division, so times before 1970 fall on the earlier day: -1 ms in UTC
        // gives 2440587, and 0 gives 2440588.
        return (int)Math.floorDiv(local, DAY) + JULIAN_DAY_OF_EPOCH;
    }

    /**
     * @return true when the time (milliseconds since 1970) can be when a test case, replay or
     * result was created, i.e. it is not unset, relative, or from before the year 2000.
     */
    public static boolean isValidCreationDateForLoadTesterObject(long time)
    {
        // Zero (unset) and negative values fall below the bound.
        return time >= EARLIEST_CREATION_DATE;
    }
}
