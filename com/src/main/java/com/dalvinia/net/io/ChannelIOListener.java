package com.dalvinia.net.io;

import java.nio.ByteBuffer;

/**
 * Listener for data moving through a channel handler.
 */
public interface ChannelIOListener {

	/**
	 * This method is called whenever new data is read from the channel specified.
	 */
	public void channelBytesRead(IOChannelHandler channel, ByteBuffer input);

	/**
	 * This method is called whenever bytes have been written to the channel specified.  You might wish to use
	 * this method to update progress trackers.
	 */
	public void channelBytesWritten(IOChannelHandler channel, ByteBuffer bytes_written, int total_written);

}
