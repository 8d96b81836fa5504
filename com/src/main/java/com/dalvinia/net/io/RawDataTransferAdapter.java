package com.dalvinia.net.io;

/**
 * Implementation of {@link RawDataTransferListener} that does nothing.  This is typically an ideal base class when you
 * only need to write logic for one of the event types.
 */
public class RawDataTransferAdapter implements RawDataTransferListener {
    /**
     * Intentionally empty; subclasses override only the callbacks they need.
     */
    @Override
    public void bytesReceived (IOChannelHandler channel, long byte_count) {
    }

    @Override
    public void bytesWritten (IOChannelHandler channel, long byte_count) {
    }

    /**
     * Constant that can be registered with instances that require a {@link RawDataTransferListener} as an indication
     * that you are not interested in receiving call backs from the channel.
     */
    public static final RawDataTransferAdapter NO_OP_ADAPTER = new RawDataTransferAdapter();
}
