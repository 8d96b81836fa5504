package com.aldelix.util;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Generates random values made of letters (mode 0) or digits (mode 1).
 */
public class RandomGenerator
{
    /** Mode: lower case letters a-z. */
    private static final int ALPHA = 0;
    /** Mode: digits 0-9. */
    private static final int NUMERIC = 1;

    /**
     * Both alphabets are drawn from with SecureRandom.nextInt(bound), so every character is
     * equally likely.
     */
    private static final String LETTERS = "abcdefghijklmnopqrstuvwxyz";
    private static final String DIGITS = "0123456789";

    public RandomGenerator()
    {
    }

    /**
     * @param mode 0 for letters, 1 for digits.
     */
    public void setMode(int mode)
    {
        // Only these two modes get stored, so generateItem never meets any other mode.
        if (mode != ALPHA && mode != NUMERIC)
            throw new IllegalArgumentException("mode: " + mode);
        _mode = mode;
    }

    /**
     * @return <code>length</code> random characters of the current mode.
     */
    public char[] generateItem(int length)
    {
        String alphabet = _mode == NUMERIC ? DIGITS : LETTERS;
        // A negative length throws NegativeArraySizeException.
        char[] item = new char[length];
        for (int i = 0; i < length; i++)
            item[i] = alphabet.charAt(_random.nextInt(alphabet.length()));
        return item;
    }

    /**
     * Generates <code>count</code> values, each of a random length from <code>width</code> to
     * <code>max_width</code> (just <code>width</code> when the maximum is smaller).
     *
     * @param prefix put before each value, or null.
     * @param suffix put after each value, or null.
     * @param keep_going checked before each value; when it turns false, the values made so far
     * are returned.
     * @return the values, as strings.
     */
    public List<String> generate(int width, int max_width, int count, String prefix, String suffix, AtomicBoolean keep_going)
    {
        // A negative count is clamped here because ArrayList rejects a negative capacity; the loop
        // then adds nothing.
        List<String> result = new ArrayList<String>(Math.max(count, 0));
        // Width 3 and max_width 5 give a spread of 2, and nextInt(3) then gives lengths 3 to 5. A
        // max_width below width gives a spread of 0, so every length is width.
        int spread = Math.max(max_width - width, 0);
        for (int i = 0; i < count; i++)
        {
            // A null flag means the full count is always made.
            if (keep_going != null && !keep_going.get())
                break;
            int length = width + (spread > 0 ? _random.nextInt(spread + 1) : 0);
            StringBuilder value = new StringBuilder();
            if (prefix != null)
                value.append(prefix);
            value.append(generateItem(length));
            if (suffix != null)
                value.append(suffix);
            result.add(value.toString());
        }
        return result;
    }

    private int _mode = ALPHA;
    private final Random _random = new SecureRandom();
}
