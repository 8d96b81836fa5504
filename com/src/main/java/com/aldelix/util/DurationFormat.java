package com.aldelix.util;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;

/**
 * Shows a date as the duration since 1970, i.e. a {@link Date} that holds elapsed milliseconds
 * (as on a date axis of elapsed time). The format number is that of
 * {@link DateUtil#toDurationString(long, int)}.
 */
public class DurationFormat extends java.text.DateFormat
{
    /**
     * @param format format number of {@link DateUtil#toDurationString(long, int)}.
     */
    public DurationFormat(int format)
    {
        // This value is passed on unchecked; its meaning is that of DateUtil.toDurationString.
        _format = format;
        // DateFormat's own methods (hashCode, clone, time zone) expect these to be set.
        calendar = Calendar.getInstance();
        numberFormat = NumberFormat.getIntegerInstance();
    }

    @Override
    public StringBuffer format(Date date, StringBuffer to_append_to, FieldPosition field_position)
    {
        // The date's milliseconds are shown as elapsed time; the calendar, time zone and field
        // position play no part.
        return DateUtil.toDurationString(date.getTime(), _format, to_append_to);
    }

    /**
     * Reads a duration written as <code>[[h:]m:]s[.fff]</code>.
     *
     * @return the duration as a Date of that many milliseconds, or null.
     */
    @Override
    public Date parse(String source, ParsePosition pos)
    {
        long millis = DurationFormat2.parseDuration(source, pos);
        // A result of -1 means nothing was read, and parseDuration has already set the error
        // index.
        return millis < 0 ? null : new Date(millis);
    }

    /**
     * Formats of this class are equal when they show values the same way.
     */
    @Override
    public boolean equals(Object o)
    {
        return o instanceof DurationFormat && ((DurationFormat)o)._format == _format;
    }

    @Override
    public int hashCode()
    {
        // This uses only the class and _format, which equals compares, so equal formats hash
        // alike.
        return getClass().hashCode() * 31 + _format;
    }

    private final int _format;
    static final long serialVersionUID = 1L;
}
