package com.dalvinia.net.io;

import java.nio.channels.SocketChannel;

/**
 * ChannelServerListener is used to track the successful opening of new channels.  It provides complete
 * notification of ChannelServer state.  If you are implementing this, remember to deal with 'stopped' calls
 * any time.
 */
public interface ChannelServerListener {

	/**
	 * Called after the server socket is bound and registered with the runner.
	 */
	public void started(ChannelServer server);

	/**
	 * Called on every stop, including after a failed accept or a closed socket, and possibly more
	 * than once.
	 */
	public void stopped(ChannelServer server);

	/**
	 * Called when the server has accepted a new channel.
	 *
	 * @param server the ChannelServer that is running this listener.
	 * @param new_channel the accepted SocketChannel.
	 */
	public void channelOpened(ChannelServer server, SocketChannel new_channel);
}
