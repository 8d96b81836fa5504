package com.aldelix.util;

import java.util.Arrays;

/**
 * Copying, comparing, searching and parsing of byte arrays holding protocol text.
 * <p>
 * Ranges are given as an offset and a length. Searches return the absolute index in the
 * array of the first byte found, or -1; a match must lie entirely inside the range searched.
 * The "IgnoreCase" forms fold ASCII letters only.
 */
public class ByteArrayUtils
{
    /** A shared empty array; never write into it. */
    public static final byte[] EMPTY_DATA = new byte[0];

    //  Copying

    /**
     * @return a copy of the whole array, or null for null.
     */
    public static byte[] copy(byte[] data)
    {
        if (data == null)
            return null;
        // clone() gives a new array, so the caller may change it without touching data.
        return data.clone();
    }

    /**
     * @return a copy of the first <code>length</code> bytes of the array.
     */
    public static byte[] copy(byte[] data, int length)
    {
        return copy(data, 0, length);
    }

    /**
     * @return a copy of <code>length</code> bytes starting at <code>offset</code>.
     */
    public static byte[] copy(byte[] data, int offset, int length)
    {
        byte[] result = new byte[length];
        System.arraycopy(data, offset, result, 0, length);
        return result;
    }

    /**
     * Same as {@link #copy(byte[], int, int)}.
     */
    public static byte[] getSubArray(byte[] data, int offset, int length)
    {
        return copy(data, offset, length);
    }

    /**
     * @return the arrays one after the other in a new array; null parts are skipped.
     */
    public static byte[] join(byte[]... parts)
    {
        // Null parts count as empty, and a call with no parts gives an empty array.
        int total = 0;
        for (byte[] part : parts)
            if (part != null)
                total += part.length;

        byte[] result = new byte[total];
        int pos = 0;
        for (byte[] part : parts)
        {
            if (part != null)
            {
                System.arraycopy(part, 0, result, pos, part.length);
                pos += part.length;
            }
        }
        return result;
    }

    /**
     * Replaces <code>length</code> bytes at <code>offset</code> by <code>replacement</code>.
     * When the replacement has the same length the bytes are overwritten in <code>data</code>
     * itself, which is returned; otherwise a new array of the new size is returned and
     * <code>data</code> is left alone.
     */
    public static byte[] replace(byte[] data, int offset, int length, byte[] replacement)
    {
        // With the same length, data is changed in place and returned, so everyone holding that
        // array sees the change.
        if (replacement.length == length)
        {
            System.arraycopy(replacement, 0, data, offset, length);
            return data;
        }
        // Example: 10 bytes, offset 2, length 3, a replacement of 5 bytes. The result has 12
        // bytes, and the 5 bytes after the old range move from index 5 to index 7.
        byte[] result = new byte[data.length - length + replacement.length];
        System.arraycopy(data, 0, result, 0, offset);
        System.arraycopy(replacement, 0, result, offset, replacement.length);
        System.arraycopy(data, offset + length, result, offset + replacement.length, data.length - offset - length);
        return result;
    }

    //  Comparing

    /**
     * @return true when both are null, or both hold the same bytes.
     */
    public static boolean equals(byte[] a, byte[] b)
    {
        return Arrays.equals(a, b);
    }

    /**
     * @return true when the two ranges have the same length and the same bytes.
     */
    public static boolean equals(byte[] a, int a_offset, int a_length, byte[] b, int b_offset, int b_length)
    {
        if (a_length != b_length)
            return false;
        // The same range of the same array equals itself without comparing bytes. This also makes
        // two nulls with equal lengths equal.
        if (a == b && a_offset == b_offset)
            return true;
        if (a == null || b == null)
            return false;
        return regionMatches(a, a_offset, b, b_offset, a_length);
    }

    /**
     * @return true when the range holds exactly the characters of <code>s</code>, each taken
     * as one byte.
     */
    public static boolean equals(byte[] a, int offset, int length, String s)
    {
        // Out-of-range requests give false rather than an exception.
        if (s.length() != length || offset < 0 || offset + length > a.length)
            return false;
        for (int i = 0; i < length; i++)
            if (a[offset + i] != (byte)s.charAt(i))
                return false;
        return true;
    }

    /**
     * @return true when <code>a</code> holds the bytes of <code>s</code> in the default charset
     * (how the model makes bytes of names); true also when both are null.
     */
    public static boolean equals(byte[] a, String s)
    {
        if (a == null || s == null)
            return a == null && s == null;
        return Arrays.equals(a, s.getBytes());
    }

    /**
     * @return true when both hold the same bytes apart from the case of ASCII letters.
     */
    public static boolean equalsIgnoreCase(byte[] a, byte[] b)
    {
        if (a == b)
            return true;
        // Arrays of different lengths can never match, so their bytes are not read.
        if (a == null || b == null || a.length != b.length)
            return false;
        return regionMatchesIgnoreCase(a, 0, b, 0, a.length);
    }

    /**
     * @return true when the range of <code>data</code> is as long as <code>b</code> and holds
     * the same bytes.
     */
    public static boolean equalsSubarray(byte[] data, int offset, int length, byte[] b)
    {
        if (b.length != length)
            return false;
        return regionMatches(data, offset, b, 0, length);
    }

    /**
     * Like {@link #equalsSubarray}, apart from the case of ASCII letters.
     */
    public static boolean equalsSubarrayIgnoreCase(byte[] data, int offset, int length, byte[] b)
    {
        if (b.length != length)
            return false;
        return regionMatchesIgnoreCase(data, offset, b, 0, length);
    }

    /**
     * @return true when <code>length</code> bytes at <code>a_offset</code> of <code>a</code>
     * equal those at <code>b_offset</code> of <code>b</code>; false when either range runs
     * outside its array.
     */
    private static boolean regionMatches(byte[] a, int a_offset, byte[] b, int b_offset, int length)
    {
        // Out-of-range offsets or lengths give false instead of an exception, which lets the
        // search loops probe any start.
        if (a_offset < 0 || b_offset < 0 || length < 0
            || a_offset + length > a.length || b_offset + length > b.length)
            return false;
        for (int i = 0; i < length; i++)
            if (a[a_offset + i] != b[b_offset + i])
                return false;
        return true;
    }

    /**
     * Like {@link #regionMatches}, apart from the case of ASCII letters.
     */
    public static boolean regionMatchesIgnoreCase(byte[] a, int a_offset, byte[] b, int b_offset, int length)
    {
        if (a_offset < 0 || b_offset < 0 || length < 0
            || a_offset + length > a.length || b_offset + length > b.length)
            return false;
        for (int i = 0; i < length; i++)
            if (toLowerCase(a[a_offset + i]) != toLowerCase(b[b_offset + i]))
                return false;
        return true;
    }

    /**
     * @return true when the bytes at <code>offset</code> begin with <code>prefix</code>;
     * false when the array ends first.
     */
    public static boolean startsWith(byte[] data, int offset, byte[] prefix)
    {
        return regionMatches(data, offset, prefix, 0, prefix.length);
    }

    /**
     * @return true when the bytes of <code>s</code> in the default charset begin with
     * <code>prefix</code>.
     */
    public static boolean startsWith(String s, byte[] prefix)
    {
        return startsWith(s.getBytes(), 0, prefix);
    }

    /**
     * Like {@link #startsWith(byte[], int, byte[])}, apart from the case of ASCII letters.
     */
    public static boolean startsWithIgnoreCase(byte[] data, int offset, byte[] prefix)
    {
        return regionMatchesIgnoreCase(data, offset, prefix, 0, prefix.length);
    }

    //  Searching

    /**
     * @return the index of the first <code>c</code> in <code>data</code>, or -1.
     */
    public static int findChar(byte c, byte[] data)
    {
        return findChar(c, data, 0, data.length);
    }

    /**
     * @return the index of the first <code>c</code> in the range, or -1.
     */
    public static int findChar(byte c, byte[] data, int offset, int length)
    {
        // The range is clipped to the array, so a negative offset or a length running past the end
        // reads nothing outside it.
        int end = Math.min(offset + length, data.length);
        for (int i = Math.max(offset, 0); i < end; i++)
            if (data[i] == c)
                return i;
        return -1;
    }

    /**
     * @return the index of the first CR or LF in the range, or -1.
     */
    public static int findLineEnd(byte[] data, int offset, int length)
    {
        int end = Math.min(offset + length, data.length);
        for (int i = Math.max(offset, 0); i < end; i++)
            if (ByteUtils.isLineTerminator(data[i]))
                return i;
        return -1;
    }

    /**
     * @return the index where the first occurrence of <code>pattern</code> inside the range
     * begins, or -1.
     */
    public static int findSubarray(byte[] data, int offset, int length, byte[] pattern)
    {
        // This is the last start at which the whole pattern still fits. Example: offset 2, length
        // 5 and a pattern of 3 give starts 2 to 4. An empty pattern matches at the first index
        // searched.
        int last = Math.min(offset + length, data.length) - pattern.length;
        for (int i = Math.max(offset, 0); i <= last; i++)
            if (regionMatches(data, i, pattern, 0, pattern.length))
                return i;
        return -1;
    }

    /**
     * Like {@link #findSubarray}, apart from the case of ASCII letters.
     */
    public static int findSubarrayIgnoreCase(byte[] data, int offset, int length, byte[] pattern)
    {
        int last = Math.min(offset + length, data.length) - pattern.length;
        for (int i = Math.max(offset, 0); i <= last; i++)
            if (regionMatchesIgnoreCase(data, i, pattern, 0, pattern.length))
                return i;
        return -1;
    }

    /**
     * @return the index where the last occurrence of <code>pattern</code> inside the range
     * begins, ignoring the case of ASCII letters, or -1.
     */
    public static int findLastSubarrayIgnoreCase(byte[] data, int offset, int length, byte[] pattern)
    {
        int first = Math.max(offset, 0);
        // Same bound as findSubarray, walked backwards so the first hit is the last occurrence.
        for (int i = Math.min(offset + length, data.length) - pattern.length; i >= first; i--)
            if (regionMatchesIgnoreCase(data, i, pattern, 0, pattern.length))
                return i;
        return -1;
    }

    //  Parsing

    /**
     * Parses the decimal integer held in the range, with an optional leading sign.
     *
     * @throws NumberFormatException (an IllegalArgumentException) if the range is empty, holds
     * anything but digits, or the value does not fit an int.
     */
    public static int parseIntegerValue(byte[] data, int offset, int length)
    {
        if (length <= 0)
            throw new NumberFormatException("no digits");
        int i = offset;
        int end = offset + length;
        boolean negative = false;
        // data[offset] is read only after length is known to be at least 1.
        if (data[i] == '-' || data[i] == '+')
        {
            negative = data[i] == '-';
            i++;
            // A lone sign has no digits, so "-" or "+" alone is rejected.
            if (i == end)
                throw new NumberFormatException(new String(data, offset, length));
        }
        long value = 0;
        for (; i < end; i++)
        {
            int digit = data[i] - '0';
            if (digit < 0 || digit > 9)
                throw new NumberFormatException(new String(data, offset, length));
            value = value * 10 + digit;
            // The limit is one above Integer.MAX_VALUE so that "-2147483648" gets through the
            // loop. Stopping as soon as it is passed also keeps the long from overflowing on long
            // digit strings.
            if (value > (long)Integer.MAX_VALUE + 1)
                throw new NumberFormatException(new String(data, offset, length));
        }
        if (negative)
            value = -value;
        // Only now is the sign known: 2147483648 without a minus fails here, and with one it
        // becomes Integer.MIN_VALUE.
        if (value > Integer.MAX_VALUE || value < Integer.MIN_VALUE)
            throw new NumberFormatException(new String(data, offset, length));
        return (int)value;
    }

    private static byte toLowerCase(byte b)
    {
        // Only A to Z are folded; bytes outside that range, non-ASCII included, compare exactly.
        if (b >= 'A' && b <= 'Z')
            return (byte)(b + ('a' - 'A'));
        return b;
    }
}
