package com.aldelix.util;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * Shows a transfer speed, e.g. for the ticks of a chart axis: in bytes per second scaled by 1024
 * (B/s, KB/s, ...) or in bits per second scaled by 1000 (bps, Kbps, ...). The value is taken as
 * already being in the chosen unit.
 */
public class BandwidthFormat extends NumberFormat
{
    /**
     * @param bytes true for bytes per second, false for bits per second.
     */
    public BandwidthFormat(boolean bytes)
    {
        _bytes = bytes;
    }

    @Override
    public StringBuffer format(double number, StringBuffer to_append_to, FieldPosition pos)
    {
        // The field position is ignored; the whole text goes to NumberUtil with a space between
        // number and unit.
        if (_bytes)
            return NumberUtil.formatBytesTransferSpeed(number, to_append_to, " ");
        return NumberUtil.formatBitsTransferSpeed(number, to_append_to, " ");
    }

    @Override
    public StringBuffer format(long number, StringBuffer to_append_to, FieldPosition pos)
    {
        return format((double)number, to_append_to, pos);
    }

    /**
     * Speeds are shown only, never read back.
     *
     * @return null, with the error index set.
     */
    @Override
    public Number parse(String source, ParsePosition parse_position)
    {
        // The index is left where it was, which together with the error index tells callers that
        // nothing was parsed.
        parse_position.setErrorIndex(parse_position.getIndex());
        return null;
    }

    /**
     * Formats of this class are equal when they show values the same way.
     */
    @Override
    public boolean equals(Object o)
    {
        return o instanceof BandwidthFormat && ((BandwidthFormat)o)._bytes == _bytes;
    }

    @Override
    public int hashCode()
    {
        // Uses the same field as equals, so equal formats hash alike.
        return getClass().hashCode() * 31 + (_bytes ? 1 : 0);
    }

    private final boolean _bytes;
    static final long serialVersionUID = 1L;
}
