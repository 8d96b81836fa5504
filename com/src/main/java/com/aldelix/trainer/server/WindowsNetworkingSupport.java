package com.aldelix.trainer.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/** Simple networking calls for all windows versions that do not require any more
 *  advanced API support than that which is available via the JDK.
 */
public class WindowsNetworkingSupport {

	/**
	 * Retrieves the Receive Buffer Size of the remote host.
	 * @return 0xFFFF for a loopback peer, otherwise 0
	 */
	public int getRemoteTcpReceiveBufferSize(Socket socket) throws IOException {
		InetAddress ia = socket.getInetAddress();
		// A loopback peer is given a fixed 0xFFFF window; no other peer can be measured here, so 0
		// means unknown.
		return((ia != null && ia.isLoopbackAddress()) ? 0xFFFF : 0);
	}

	public boolean setExtendedRemoteReceiverInformationEnabled(Socket socket, boolean enable) throws IOException {
		// Extended statistics need native support, so this base version never enables them.
		return false;
	}

}
