package com.aldelix.util;

import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * Shows a number of milliseconds as a duration, e.g. for the ticks of a chart axis. The format
 * number is that of {@link DateUtil#toDurationString(long, int)}.
 */
public class DurationFormat2 extends NumberFormat
{
    /**
     * @param format format number of {@link DateUtil#toDurationString(long, int)}.
     */
    public DurationFormat2(int format)
    {
        _format = format;
    }

    @Override
    public StringBuffer format(double millis, StringBuffer to_append_to, FieldPosition pos)
    {
        // Rounds to the nearest millisecond, e.g. 1499.6 gives 1500.
        return format(Math.round(millis), to_append_to, pos);
    }

    @Override
    public StringBuffer format(long millis, StringBuffer to_append_to, FieldPosition pos)
    {
        return DateUtil.toDurationString(millis, _format, to_append_to);
    }

    /**
     * Reads a duration written as <code>[[h:]m:]s[.fff]</code>.
     *
     * @return the milliseconds, as a Long, or null if there is no duration at the position.
     */
    @Override
    public Number parse(String source, ParsePosition parse_position)
    {
        long millis = parseDuration(source, parse_position);
        return millis < 0 ? null : Long.valueOf(millis);
    }

    /**
     * Shared with {@link DurationFormat}.
     *
     * @return the milliseconds, or -1 (with the error index set) if there is no duration.
     */
    static long parseDuration(String source, ParsePosition parse_position)
    {
        int i = parse_position.getIndex();
        int start = i;
        boolean negative = false;
        if (i < source.length() && source.charAt(i) == '-')
        {
            negative = true;
            i++;
        }
        long total = 0;
        // -1 means no digit has been read in the current field, so a trailing colon such as "5:"
        // fails rather than reading as zero.
        long field = -1;
        int fields = 0;
        for (; i < source.length(); i++)
        {
            char c = source.charAt(i);
            if (c >= '0' && c <= '9')
                field = (field < 0 ? 0 : field * 10) + (c - '0');
            else if (c == ':' && field >= 0 && fields < 2)
            {
                // Each colon moves on to the next smaller unit, e.g. "1:02:03" gives
                // ((1*60+2)*60+3)*1000 = 3723000 ms. Only two colons are taken, so hours is the
                // largest field, and a third colon ends the duration.
                total = (total + field) * 60;
                field = -1;
                fields++;
            }
            else
                break;
        }
        // This fails on no digits, a lone "-", or a colon with nothing after it; the error index
        // is where reading stopped.
        if (field < 0)
        {
            parse_position.setErrorIndex(i);
            return -1;
        }
        total = (total + field) * 1000;
        // fraction of a second, after '.' or the locale's separator
        if (i + 1 < source.length()
            && (source.charAt(i) == '.' || source.charAt(i) == DecimalFormatSymbols.getInstance().getDecimalSeparator())
            && Character.isDigit(source.charAt(i + 1)))
        {
            i++;
            // The first digit counts as tenths (100 ms). The scale reaches 0 after three digits,
            // so ".1234" gives 123 ms and later digits are consumed but add nothing.
            long scale = 100;
            for (; i < source.length() && Character.isDigit(source.charAt(i)); i++)
            {
                total += (source.charAt(i) - '0') * scale;
                scale /= 10;
            }
        }
        parse_position.setIndex(i > start ? i : start);
        // The sign applies to the whole duration, e.g. "-1:30" gives -90000.
        return negative ? -total : total;
    }

    /**
     * Formats of this class are equal when they show values the same way.
     */
    @Override
    public boolean equals(Object o)
    {
        return o instanceof DurationFormat2 && ((DurationFormat2)o)._format == _format;
    }

    @Override
    public int hashCode()
    {
        return getClass().hashCode() * 31 + _format;
    }

    private final int _format;
    static final long serialVersionUID = 1L;
}
