package com.aldelix.util;

import java.nio.Buffer;

/**
 * Measures over arrays of NIO buffers, where only the remaining part (position to limit) of
 * each buffer counts. Nothing here moves a position or a limit.
 */
public class BufferUtils
{
    /**
     * @return the sum of the remaining sizes of all buffers.
     */
    public static int measureRemainingSize(Buffer[] buffers)
    {
        // An empty array gives 0. Only position to limit counts, so a buffer being read counts
        // what is left unread.
        int total = 0;
        for (Buffer buffer : buffers)
            total += buffer.remaining();
        return total;
    }

    /**
     * @return the index of the first buffer with bytes remaining, or -1 if none has any.
     */
    public static int indexOfFirstOccupiedBuffer(Buffer[] buffers)
    {
        for (int i = 0; i < buffers.length; i++)
            if (buffers[i].hasRemaining())
                return i;
        return -1;
    }

    /**
     * @return the index of the last buffer with bytes remaining, or -1 if none has any.
     */
    public static int indexOfLastOccupiedBuffer(Buffer[] buffers)
    {
        // Scans from the end so the last occupied buffer is met first.
        for (int i = buffers.length - 1; i >= 0; i--)
            if (buffers[i].hasRemaining())
                return i;
        return -1;
    }
}
