package com.aldelix.util;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * Conversions and searches over the remaining bytes (position to limit) of byte buffers.
 * <p>
 * Unless a method says it moves the position, the buffers passed in are left as they were.
 * Positions returned are absolute indexes into the buffer, as taken by
 * {@link ByteBuffer#position(int)} and {@link ByteBuffer#limit(int)}.
 */
public class ByteBufferUtils
{
    /**
     * @return the sum of the remaining sizes of all buffers.
     */
    public static int measureRemainingSize(ByteBuffer[] buffers)
    {
        return BufferUtils.measureRemainingSize(buffers);
    }

    /**
     * @return a new array holding the remaining bytes of the buffer.
     */
    public static byte[] toByteArray(ByteBuffer buffer)
    {
        byte[] result = new byte[buffer.remaining()];
        // get() moves the position of the duplicate, not the caller's.
        buffer.duplicate().get(result);
        return result;
    }

    /**
     * @return a new array holding the remaining bytes of all buffers, one after the other.
     */
    public static byte[] toByteArray(ByteBuffer[] buffers)
    {
        byte[] result = new byte[measureRemainingSize(buffers)];
        int pos = 0;
        for (ByteBuffer buffer : buffers)
        {
            int n = buffer.remaining();
            buffer.duplicate().get(result, pos, n);
            pos += n;
        }
        return result;
    }

    /**
     * @return a new buffer, positioned at 0, holding the remaining bytes of all buffers one after
     * the other.
     */
    public static ByteBuffer toByteBuffer(ByteBuffer[] buffers)
    {
        return ByteBuffer.wrap(toByteArray(buffers));
    }

    /**
     * @return the remaining bytes decoded with the platform default charset.
     */
    public static String toString(ByteBuffer buffer)
    {
        if (buffer == null)
            return "null";
        // decode() consumes its input, hence the duplicate.
        return Charset.defaultCharset().decode(buffer.duplicate()).toString();
    }

    /**
     * @return the remaining bytes of all buffers decoded with the platform default charset.
     */
    public static String toString(ByteBuffer[] buffers)
    {
        if (buffers == null)
            return "null";
        return toString(toByteBuffer(buffers));
    }

    /**
     * @return a buffer sharing the content of <code>buffer</code> from absolute index
     * <code>begin</code> up to <code>end</code>, indexed from 0 and independent in position
     * and limit.
     */
    public static ByteBuffer dice(ByteBuffer buffer, int begin, int end)
    {
        ByteBuffer d = buffer.duplicate();
        // The limit is set before the position, because setting the position first would throw
        // when begin lies beyond the current limit. Example: with limit 10, dice(buffer, 12, 20)
        // works only in this order.
        d.limit(end);
        d.position(begin);
        // slice() shares the bytes, so writes through the result show in buffer.
        return d.slice();
    }

    /**
     * @return the absolute index of the first <code>b</code> between position and limit, or -1.
     */
    public static int positionOf(byte b, ByteBuffer buffer)
    {
        for (int i = buffer.position(), end = buffer.limit(); i < end; i++)
            if (buffer.get(i) == b)
                return i;
        return -1;
    }

    /**
     * @return the absolute index of the last <code>b</code> between position and limit, or -1.
     */
    public static int lastPositionOf(byte b, ByteBuffer buffer)
    {
        // Walks down from limit - 1, so the first hit is the last occurrence.
        for (int i = buffer.limit() - 1, start = buffer.position(); i >= start; i--)
            if (buffer.get(i) == b)
                return i;
        return -1;
    }

    /**
     * Looks for <code>b</code> in the remaining bytes. When found, the position is moved just past
     * it and true returned; otherwise the position is left alone.
     */
    public static boolean find(byte b, ByteBuffer buffer)
    {
        int i = positionOf(b, buffer);
        if (i < 0)
            return false;
        // The found byte itself is consumed too.
        buffer.position(i + 1);
        return true;
    }

    /**
     * Looks in the remaining bytes of <code>content</code> for the remaining bytes of
     * <code>pattern</code> taken one after the other. When found, the position of
     * <code>content</code> is moved just past the match and true returned; otherwise it is left
     * alone. The pattern buffers are not changed.
     */
    public static boolean findInContent(ByteBuffer[] pattern, ByteBuffer content)
    {
        // The pattern buffers are read through duplicates, so their positions stay put.
        byte[] p = toByteArray(pattern);
        // This is the last start where the whole pattern fits. An empty pattern matches at once
        // and leaves the position where it was.
        int last = content.limit() - p.length;
        for (int i = content.position(); i <= last; i++)
        {
            int j = 0;
            while (j < p.length && content.get(i + j) == p[j])
                j++;
            if (j == p.length)
            {
                content.position(i + p.length);
                return true;
            }
        }
        return false;
    }

    /**
     * @return true when the remaining bytes of all buffers, taken one after the other, begin with
     * <code>prefix</code>.
     */
    public static boolean startsWith(ByteBuffer[] buffers, byte[] prefix)
    {
        int matched = 0;
        for (ByteBuffer buffer : buffers)
        {
            // The prefix may span buffers; matched carries over from one buffer to the next. An
            // empty prefix always matches.
            for (int i = buffer.position(), end = buffer.limit(); i < end && matched < prefix.length; i++, matched++)
                if (buffer.get(i) != prefix[matched])
                    return false;
            if (matched == prefix.length)
                return true;
        }
        // Reached when all the buffers together hold fewer bytes than the prefix.
        return matched == prefix.length;
    }

    /**
     * When the remaining bytes begin with <code>prefix</code>, the position is moved past it and
     * true returned; otherwise the position is left alone.
     */
    public static boolean checkBufferStartsWith(ByteBuffer buffer, byte[] prefix)
    {
        // Checked first so get(int) is never asked for an index at or beyond the limit.
        if (buffer.remaining() < prefix.length)
            return false;
        int start = buffer.position();
        for (int i = 0; i < prefix.length; i++)
            if (buffer.get(start + i) != prefix[i])
                return false;
        buffer.position(start + prefix.length);
        return true;
    }
}
