package com.aldelix.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;

/**
 * Helpers for arrays that are replaced rather than changed: each "change" returns a new array
 * of the same runtime type and leaves the array passed in as it was, so an array handed out
 * earlier (e.g. to listeners being notified) never changes under its reader.
 */
public class ArrayUtils
{
    /**
     * @return a new array holding the elements of <code>array</code> followed by
     * <code>element</code>.
     */
    public static <T> T[] addTo(T[] array, T element)
    {
        // A null array throws NullPointerException here; addToStringArray accepts null.
        T[] result = newArray(array, array.length + 1);
        System.arraycopy(array, 0, result, 0, array.length);
        result[array.length] = element;
        return result;
    }

    /**
     * @return a new array with <code>element</code> inserted at <code>index</code>.
     */
    public static <T> T[] insert(T[] array, T element, int index)
    {
        // The index must be 0 to length, and length appends. Outside that range arraycopy throws
        // IndexOutOfBoundsException.
        T[] result = newArray(array, array.length + 1);
        System.arraycopy(array, 0, result, 0, index);
        result[index] = element;
        // E.g. {a, b, c} with x at 1 gives {a, x, b, c}.
        System.arraycopy(array, index, result, index + 1, array.length - index);
        return result;
    }

    /**
     * @return a new array with all of <code>elements</code> inserted, in order, at
     * <code>index</code>.
     */
    public static <T> T[] insert(T[] array, T[] elements, int index)
    {
        // E.g. {a, b} with {x, y} at 1 gives {a, x, y, b}. An empty elements array yields a copy.
        T[] result = newArray(array, array.length + elements.length);
        System.arraycopy(array, 0, result, 0, index);
        System.arraycopy(elements, 0, result, index, elements.length);
        System.arraycopy(array, index, result, index + elements.length, array.length - index);
        return result;
    }

    /**
     * @return a new array without the first element equal to <code>element</code>, or
     * <code>array</code> itself when there is none.
     */
    public static <T> T[] removeFrom(T[] array, Object element)
    {
        int index = indexOf(array, element);
        // Returning the same array when nothing matched lets callers test by identity whether
        // anything was removed.
        if (index < 0)
            return array;
        return removeIndex(array, index);
    }

    /**
     * @return a new array without the element at <code>index</code>.
     */
    public static <T> T[] removeIndex(T[] array, int index)
    {
        // Checked up front because an empty array would otherwise fail with
        // NegativeArraySizeException instead.
        if (index < 0 || index >= array.length)
            throw new ArrayIndexOutOfBoundsException(index);
        T[] result = newArray(array, array.length - 1);
        System.arraycopy(array, 0, result, 0, index);
        System.arraycopy(array, index + 1, result, index, array.length - index - 1);
        return result;
    }

    /**
     * @return a new array without the elements at the given indexes. Indexes may come in any
     * order and more than once; indexes outside the array are ignored.
     */
    public static <T> T[] removeIndices(T[] array, int[] indices)
    {
        // The marks make a repeated index count once. E.g. {a, b, c, d} with indices {2, 0, 2, 9}
        // gives count 2 and {b, d}.
        boolean[] removed = new boolean[array.length];
        int count = 0;
        for (int index : indices)
        {
            if (index >= 0 && index < array.length && !removed[index])
            {
                removed[index] = true;
                count++;
            }
        }
        T[] result = newArray(array, array.length - count);
        int j = 0;
        for (int i = 0; i < array.length; i++)
            if (!removed[i])
                result[j++] = array[i];
        return result;
    }

    /**
     * @return the index of the first element equal to <code>element</code> (the same object
     * for null), or -1.
     */
    public static int indexOf(Object[] array, Object element)
    {
        for (int i = 0; i < array.length; i++)
        {
            // Null is matched by identity; otherwise the equals of the element searched for
            // decides.
            if (element == null ? array[i] == null : element.equals(array[i]))
                return i;
        }
        return -1;
    }

    /**
     * @return the index of <code>s</code> in the array, or -1; a null array holds nothing.
     */
    public static int findInStringArray(String[] array, String s)
    {
        if (array == null)
            return -1;
        return indexOf(array, s);
    }

    /**
     * @return a new array holding the strings of <code>array</code> followed by <code>s</code>;
     * a null array counts as empty.
     */
    public static String[] addToStringArray(String[] array, String s)
    {
        if (array == null)
            return new String[] { s };
        return addTo(array, s);
    }

    /**
     * @throws NullPointerException if the array or any of its elements is null; the message
     * names the index of the first null element.
     */
    public static void guardAgainstNullContents(Object[] array)
    {
        if (array == null)
            throw new NullPointerException("array");
        // Reuses indexOf with null, so the reported index is the first null element.
        int index = indexOf(array, null);
        if (index >= 0)
            throw new NullPointerException("element " + index);
    }

    /**
     * Tells whether <code>b</code> holds the elements of <code>a</code> in the same order apart
     * from a rotation, e.g. {x, y, z} and {y, z, x}. Two equal arrays are a rotation by 0.
     *
     * @return null when <code>b</code> is a rotation of <code>a</code>; otherwise a description
     * of why it is not.
     */
    public static String detectRotation(Object[] a, Object[] b)
    {
        if (a.length != b.length)
            return "lengths differ: " + a.length + " and " + b.length;
        int n = a.length;
        // Needed for two empty arrays: the shift loop would not run and would report "not a
        // rotation".
        if (n == 0)
            return null;
        for (int shift = 0; shift < n; shift++)
        {
            boolean match = true;
            for (int i = 0; i < n && match; i++)
            {
                // Compares b against a shifted left by shift, taking up to n*n comparisons. E.g. a
                // {x, y, z} and b {y, z, x} match at shift 1.
                Object x = a[(i + shift) % n];
                match = (x == null) ? b[i] == null : x.equals(b[i]);
            }
            if (match)
                return null;
        }
        return "not a rotation";
    }

    /**
     * @return the sum of the values.
     */
    public static int sum(int[] values)
    {
        // The int total wraps on overflow: two Integer.MAX_VALUE give -2. longSum avoids this.
        int total = 0;
        for (int value : values)
            total += value;
        return total;
    }

    /**
     * @return the sum of the values, added as longs so it cannot overflow an int.
     */
    public static long longSum(int[] values)
    {
        long total = 0;
        for (int value : values)
            total += value;
        return total;
    }

    /**
     * @return the sum of the long values of the numbers; null elements count as 0.
     */
    public static long longSum(Number[] values)
    {
        long total = 0;
        // Each value goes through longValue, so a fractional Double is truncated toward zero.
        for (Number value : values)
            if (value != null)
                total += value.longValue();
        return total;
    }

    /**
     * @return the integers of the collection, in its iteration order.
     */
    public static int[] toArray(Collection<Integer> values)
    {
        int[] result = new int[values.size()];
        Iterator<Integer> i = values.iterator();
        // Takes exactly size() elements from the iterator. A null element throws
        // NullPointerException on unboxing.
        for (int j = 0; j < result.length; j++)
            result[j] = i.next();
        return result;
    }

    /**
     * @return the integers of the collection, in its iteration order.
     */
    public static int[] toIntArray(Collection<Integer> values)
    {
        // The same as toArray.
        return toArray(values);
    }

    /**
     * Adds every value of the array to the collection, in array order.
     */
    public static void addAllToCollection(int[] values, Collection<Integer> collection)
    {
        // Each value is boxed to an Integer; duplicates follow the collection's own rules.
        for (int value : values)
            collection.add(value);
    }

    /**
     * @return the durations, each less <code>offset</code>, formatted by
     * {@link DateUtil#toDurationString(long, int)} and separated by ", ".
     */
    public static String toDurationStrings(long[] durations, long offset, int format)
    {
        // A StringBuffer, because DateUtil.toDurationString appends into the buffer passed to it.
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < durations.length; i++)
        {
            if (i > 0)
                buffer.append(", ");
            // The offset is subtracted from each duration before it is formatted.
            DateUtil.toDurationString(durations[i] - offset, format, buffer);
        }
        return buffer.toString();
    }

    @SuppressWarnings("unchecked")
    private static <T> T[] newArray(T[] like, int length)
    {
        // The runtime component type of the given array is used, so a String[] seen as T[] yields
        // a String[]. That makes the unchecked cast hold.
        return (T[])Array.newInstance(like.getClass().getComponentType(), length);
    }
}
