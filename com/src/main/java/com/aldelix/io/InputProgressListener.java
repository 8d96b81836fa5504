package com.aldelix.io;

/**
 * Told how far the reading of a stream has come (see {@link ProgressInputStream}).
 */
public interface InputProgressListener
{
    /**
     * @param count bytes read since the previous call.
     * @param total bytes read in all.
     */
    public void bytesRead(int count, int total);
}
