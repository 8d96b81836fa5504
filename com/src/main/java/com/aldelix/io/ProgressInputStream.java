package com.aldelix.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that calls a listener to let it know how many bytes have been read from
 * the stream.
 */

public class ProgressInputStream extends FilterInputStream
{
    /**
     * Create a new progress input stream that wraps <code>in</code> and notifies
     * <code>listener</code> as data is read.
     *
     * @param in  input stream to wrap
     * @param listener progress listener to notify
     */
    public ProgressInputStream(InputStream in, InputProgressListener listener)
    {
        super(in);
        _listener = listener;
    }

    /**
     * Closes the stream and notifies the listener of any unreported reads.
     */
    @Override
    public void close() throws IOException
    {
        // The underlying stream is closed first, so the final notification is skipped if the close
        // throws.
        in.close();

        // Flushes any bytes below the notification threshold, so the listener's total matches the
        // bytes read.
        if (_bytes_read > _last_notification)
        {
            if (_listener != null)
                _listener.bytesRead(_bytes_read - _last_notification, _bytes_read);
            _last_notification = _bytes_read;
        }
    }

    /**
     * Reads the next byte of data from the input stream.
     */
    @Override
    public int read() throws IOException
    {
        int n = in.read();

        if (n >= 0)
            bytesRead(1);

        return n;
    }

    /**
     * Reads up to <code>len</code> bytes of data from this input
     * stream into an array of bytes.
     */

    @Override
    public int read(byte b[], int off, int len) throws IOException
    {
        int n = in.read(b, off, len);

        // Only positive counts are reported; -1 at end of stream must not lower the total.
        if (n > 0)
            bytesRead(n);

        return n;
    }

    /**
     * Skips over and discards <code>n</code> bytes of data from
     * this input stream.
     */

    @Override
    public long skip(long n) throws IOException
    {
        long m = in.skip(n);
        // The long is cast to int, so a skip of more than Integer.MAX_VALUE bytes gives a wrong
        // count.
        bytesRead((int)m);
        return m;
    }

    /**
     * Marks the current position in this input stream. A subsequent call to
     * the <code>reset</code> method repositions this stream at the last marked
     * position so that subsequent reads re-read the same bytes.
     */
    @Override
    public void mark(int readlimit)
    {
        in.mark(readlimit);
        _bytes_read_at_last_mark = _bytes_read;
    }

    /**
     * Repositions this stream to the position at the time the
     * <code>mark</code> method was last called on this input stream.
     */
    @Override
    public void reset() throws IOException
    {
        in.reset();
        // After reset, _last_notification can be above _bytes_read, so notifications pause until
        // reads pass it again.
        _bytes_read = _bytes_read_at_last_mark;
    }

    /**
     * Increments the internal byte count and notifies the listener if the count has
     * changed at least enough for a new notification.
     *
     * @param numberOfBytes  number of bytes just read from the stream
     */
    private void bytesRead(int numberOfBytes)
    {
        _bytes_read += numberOfBytes;

        // Notifies once more than 1024 bytes have accumulated since the last notice; for example,
        // with the last notice at 0, a notice fires at byte 1025.
        if (_bytes_read > _last_notification + _notification_increment)
        {
            if (_listener != null)
                _listener.bytesRead(_bytes_read - _last_notification, _bytes_read);
            _last_notification = _bytes_read;
        }
    }

    /** Number of bytes read from this stream. */
    private int _bytes_read = 0;

    /** Number of bytes read the last time the mark was set. */
    private int _bytes_read_at_last_mark = -1;

    /** Number of bytes read the last time we notified the listener. */
    private int _last_notification = 0;

    /** Number of bytes between listener notifications. */
    private final static long _notification_increment = 1 << 10; // 1 KB

    /** The listener we will notify of progress. */
    private final InputProgressListener _listener;
}
