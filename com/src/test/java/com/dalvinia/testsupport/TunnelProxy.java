/*
 * Accepts connections on a free loopback port, each on its own daemon thread, and reads the
 * request head up to its blank line. Anything but CONNECT is answered with 405; a CONNECT is
 * answered with 200, and bytes are then copied both ways to the fixed target port on loopback,
 * whatever host the CONNECT named.
 */
package com.dalvinia.testsupport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * an https proxy on loopback that tunnels every CONNECT, whatever host it names, to one local
 * port.
 */
public class TunnelProxy implements AutoCloseable
{
	public TunnelProxy(int target_port) throws IOException
	{
		_target_port = target_port;
		_server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(() -> {
			while (!_server.isClosed())
			{
				try
				{
					Socket client = _server.accept();
					Thread tunnel = new Thread(() -> tunnel(client), "tunnel");
					tunnel.setDaemon(true);
					tunnel.start();
				}
				catch (IOException e)
				{
					// accept throws once close() has closed the server socket, which ends this
					// loop.
					return;
				}
			}
		}, "tunnel-proxy");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort()
	{
		return _server.getLocalPort();
	}

	private void tunnel(Socket client)
	{
		try (Socket c = client; Socket upstream = new Socket(InetAddress.getLoopbackAddress(), _target_port))
		{
			InputStream in = c.getInputStream();
			StringBuilder head = new StringBuilder();
			// Reading one byte at a time stops exactly at the blank line, so bytes the client
			// sends after the head stay in the stream for the tunnel.
			while (!head.toString().endsWith("\r\n\r\n"))
			{
				int b = in.read();
				if (b < 0)
					return;
				head.append((char) b);
			}
			OutputStream out = c.getOutputStream();
			if (!head.toString().startsWith("CONNECT "))
			{
				out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				return;
			}
			out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			out.flush();
			Thread back = new Thread(() -> copy(upstream, c), "tunnel-back");
			back.setDaemon(true);
			back.start();
			copy(c, upstream);
			// Waits up to ten seconds for the reverse copy before try-with-resources closes both
			// sockets.
			back.join(10000);
		}
		catch (Exception e)
		{
			// the client or the stand-in closed the connection
		}
	}

	private static void copy(Socket from, Socket to)
	{
		try
		{
			from.getInputStream().transferTo(to.getOutputStream());
			// Half-closing passes the end of stream on, so the copy in the other direction can
			// finish too.
			to.shutdownOutput();
		}
		catch (IOException e)
		{
			// closed
		}
	}

	@Override
	public void close() throws IOException
	{
		_server.close();
	}

	private final int _target_port;
	private final ServerSocket _server;
}
