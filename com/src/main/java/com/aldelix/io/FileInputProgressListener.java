package com.aldelix.io;

/**
 * Told how far the reading of a file has come (see {@link FileProgressAdapter}).
 */
public interface FileInputProgressListener
{
    /**
     * @param count bytes read since the previous call.
     * @param total_read bytes read in all.
     * @param file_size size of the file on disk, which may differ from the bytes read (e.g. for
     * a compressed file).
     */
    public void bytesRead(int count, int total_read, long file_size);
}
