package com.dalvinia.net.io;

/**
 * Callback interface used to notify clients about bytes that are {@linkplain #bytesReceived(IOChannelHandler, long) read}
 * from or {@linkplain #bytesWritten(IOChannelHandler, long) written} to a channel <strong>before the bytes are
 * discarded</strong>.  In plain English, this means we are notified about the network data as it passes through the
 * application.
 */
public interface RawDataTransferListener {
    /**
     * Called whenever one or more bytes have been written to the wire.
     *
     * @param channel the channel to which the data was written.
     * @param byte_count a non-zero positive number indicating the number of bytes that were written.
     */
    void bytesWritten (IOChannelHandler channel, long byte_count);

    /**
     * Called whenever one or more bytes have been read from the wire.
     *
     * @param channel the channel from which the data was read.
     * @param byte_count a non-zero positive number indicating the number of bytes that were read.
     */
    void bytesReceived (IOChannelHandler channel, long byte_count);
}
