package com.aldelix.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Generates a sequence of whole numbers as strings.
 */
public class SequenceGenerator
{
    public SequenceGenerator()
    {
    }

    /**
     * Generates start, start + increment, ... up to and including <code>end</code> (down to it for
     * a negative increment; a zero increment gives the start only).
     *
     * @param fill when true, the numbers are padded with leading zeros to the width of the
     * widest, e.g. 0 to 1000 gives "0000" to "1000".
     * @param prefix put before each number, or null.
     * @param suffix put after each number, or null.
     * @param keep_going checked before each number; when it turns false, the numbers made so far
     * are returned.
     * @return the numbers, as strings.
     */
    public List<String> generate(long start, long end, long increment, boolean fill, String prefix, String suffix,
                                 AtomicBoolean keep_going)
    {
        List<String> result = new ArrayList<String>();
        // With fill, start -5 and end 100 give a width of 3, so -5 becomes "-005". The sign is
        // excluded from the width.
        int width = fill ? Math.max(digits(start), digits(end)) : 0;
        long value = start;
        // A zero increment enters the loop even when start is past end, so it always yields
        // exactly the start.
        while (increment == 0 || (increment > 0 ? value <= end : value >= end))
        {
            if (keep_going != null && !keep_going.get())
                break;
            StringBuilder item = new StringBuilder();
            if (prefix != null)
                item.append(prefix);
            String number = Long.toString(Math.abs(value));
            // The sign goes before the padding zeros.
            if (value < 0)
                item.append('-');
            for (int i = number.length(); i < width; i++)
                item.append('0');
            item.append(number);
            if (suffix != null)
                item.append(suffix);
            result.add(item.toString());

            if (increment == 0)
                break;
            // For example, Long.MAX_VALUE - 1 plus 5 wraps to a negative value, which is not
            // greater than the current one, so the loop stops there.
            long next = value + increment;
            // stop rather than wrap around at the ends of the long range
            if ((increment > 0) != (next > value))
                break;
            value = next;
        }
        return result;
    }

    private static int digits(long value)
    {
        return Long.toString(Math.abs(value)).length();
    }
}
