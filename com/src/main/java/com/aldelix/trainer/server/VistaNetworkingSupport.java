/*
 * Reads and sets per-connection TCP statistics through native methods in the WinIpHlp library.
 * Each public method takes the socket's local and remote endpoints, picks the IPv4 or IPv6 native
 * overload when both ends share a family, and otherwise gives up with 0 or false. The buffer-size
 * query reads a byte array sized by a native sizeof call.
 */
package com.aldelix.trainer.server;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Advanced networking based on the per-connection TCP statistics of iphlpapi,
 *  accessed through the WinIpHlp native library.
 */
public class VistaNetworkingSupport extends WindowsNetworkingSupport {

	private static final int MIB_TCP_STATE_CLOSED = 1;
	private static final int MIB_TCP_STATE_LISTEN = 2;
	private static final int MIB_TCP_STATE_SYN_SENT = 3;
	private static final int MIB_TCP_STATE_SYN_RCVD = 4;
	private static final int MIB_TCP_STATE_ESTAB = 5;
	private static final int MIB_TCP_STATE_FIN_WAIT1 = 6;
	private static final int MIB_TCP_STATE_FIN_WAIT2 = 7;
	private static final int MIB_TCP_STATE_CLOSE_WAIT = 8;
	private static final int MIB_TCP_STATE_CLOSING = 9;
	private static final int MIB_TCP_STATE_LAST_ACK = 10;
	private static final int MIB_TCP_STATE_TIME_WAIT = 11;
	private static final int MIB_TCP_STATE_DELETE_TCB = 12;

	/**
	 * Statistics-type selectors numbered from 0; the methods below pass TcpConnectionEstatsRec and
	 * TcpConnectionEstatsObsRec to the native calls.
	 */
	private static final int TcpConnectionEstatsSynOpts	= 0;
	private static final int TcpConnectionEstatsData	= 1;
	private static final int TcpConnectionEstatsSndCong	= 2;
	private static final int TcpConnectionEstatsPath	= 3;
	private static final int TcpConnectionEstatsSendBuff	= 4;
	private static final int TcpConnectionEstatsRec		= 5;
	private static final int TcpConnectionEstatsObsRec	= 6;
	private static final int TcpConnectionEstatsBandwidth	= 7;
	private static final int TcpConnectionEstatsFineRtt	= 8;
	private static final int TcpConnectionEstatsMaximum	= 9;

	/**
	 * loadLibrary throws UnsatisfiedLinkError when the library cannot be found; VistaSystem
	 * catches it and falls back to the parent support.
	 */
	VistaNetworkingSupport() {
		System.loadLibrary("WinIpHlp");
	}

	/**
	 * Retrieves the Receive Buffer Size of the remote host.
	 * @return the TCP receive buffer size of the remote host, or 0 if the socket is not connected
	 * @throws CodedSystemException if the native statistics call fails
	 */
	@Override
	public int getRemoteTcpReceiveBufferSize(Socket socket) throws CodedSystemException {
		// An unconnected socket returns 0 without a native call.
		if(!socket.isConnected()) {
			return 0;
		}
		InetAddress localAddr = socket.getLocalAddress();
		InetAddress remoteAddr = socket.getInetAddress();

		// Sizing by the native struct size lets the native side write the whole structure into
		// this array.
		byte[] data = new byte[TCP_ESTATS_OBS_REC_ROD_V0_sizeof()];

		if(localAddr instanceof Inet4Address && remoteAddr instanceof Inet4Address) {
			// Only the last buffer is supplied; the other two go in as null with offset 0.
			getPerTcpConnectionEStats(TcpConnectionEstatsRec, (Inet4Address)localAddr, socket.getLocalPort(), (Inet4Address)remoteAddr, socket.getPort(), TcpConnectionEstatsObsRec,
					null, 0, null, 0, data, 0);
		} else if(localAddr instanceof Inet6Address && remoteAddr instanceof Inet6Address) {
			getPerTcpConnectionEStats(TcpConnectionEstatsRec, (Inet6Address)localAddr, socket.getLocalPort(), (Inet6Address)remoteAddr, socket.getPort(), TcpConnectionEstatsObsRec,
					null, 0, null, 0, data, 0);
		} else {
			// Mixed families, such as an IPv4 local end with an IPv6 peer, return 0.
			return 0;
		}

		ByteBuffer bb = ByteBuffer.wrap(data);
		// Only the first int of the filled structure is returned, read in the platform's byte
		// order rather than ByteBuffer's default big-endian.
		bb.order(ByteOrder.nativeOrder());
		return bb.getInt();
	}

	@Override
	public boolean setExtendedRemoteReceiverInformationEnabled(Socket socket, boolean enable) throws IOException {
		// A new array is all zero, so the flag byte stays 0 when enable is false and becomes 1
		// otherwise.
		byte[] enableBuffer = new byte[1];
		if(enable) {
			enableBuffer[0] = 1;
		}

		InetAddress localAddr = socket.getLocalAddress();
		InetAddress remoteAddr = socket.getInetAddress();

		if(localAddr instanceof Inet4Address && remoteAddr instanceof Inet4Address) {
			setPerTcpConnectionEStats(TcpConnectionEstatsRec, (Inet4Address)localAddr, socket.getLocalPort(), (Inet4Address)remoteAddr, socket.getPort(), TcpConnectionEstatsObsRec,
					enableBuffer, 0);
		} else if(localAddr instanceof Inet6Address && remoteAddr instanceof Inet6Address) {
			setPerTcpConnectionEStats(TcpConnectionEstatsRec, (Inet6Address)localAddr, socket.getLocalPort(), (Inet6Address)remoteAddr, socket.getPort(), TcpConnectionEstatsObsRec,
					enableBuffer, 0);
		} else {
			// Mixed address families return false without any native call.
			return false;
		}

		// true only means the native call returned without throwing.
		return true;
	}

	/**
	 * IPv4 and IPv6 overloads share one argument order: selector, local address and port, remote
	 * address and port, statistics type, then buffers with offsets.
	 */
	private static native void getPerTcpConnectionEStats(int state, Inet4Address localAddress, int localPort, Inet4Address remoteAddress, int remotePort, int statsType,
			byte[] rewBuffer, int rewBufferOffset, byte[] rosBuffer, int rosBufferOffset, byte[] rodBuffer, int rodBufferOffset) throws CodedSystemException;

	private static native void getPerTcpConnectionEStats(int state, Inet6Address localAddress, int localPort, Inet6Address remoteAddress, int remotePort, int statsType,
			byte[] rewBuffer, int rewBufferOffset, byte[] rosBuffer, int rosBufferOffset, byte[] rodBuffer, int rodBufferOffset) throws CodedSystemException;

	private static native void setPerTcpConnectionEStats(int state, Inet4Address localAddress, int localPort, Inet4Address remoteAddress, int remotePort, int statsType,
			byte[] rwBuffer, int offset) throws CodedSystemException;

	private static native void setPerTcpConnectionEStats(int state, Inet6Address localAddress, int localPort, Inet6Address remoteAddress, int remotePort, int statsType,
			byte[] rwBuffer, int offset) throws CodedSystemException;

	private static native int TCP_ESTATS_REC_ROD_V0_sizeof();

	private static native int TCP_ESTATS_OBS_REC_ROD_V0_sizeof();
}
