/*
 * Wraps an already accepted Socket as an HttpConnection, taking its input and output streams at
 * construction and counting itself as open. close shuts both streams and the socket, then clears
 * all three and notifies the owner in a finally block, so the connection reports itself closed
 * even when closing throws. isConnected only checks whether the socket reference is still held,
 * not the socket's own state.
 */
package com.dalvinia.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * Server connection class that wraps a Socket connection. Just a wrapper - no
 * frills at all.
 */
public class ServerStreamConnection extends HttpConnection
{
	/**
	 * Creates an instance of the ServerStreamConnection class based on the
	 * supplied Socket to interact with.
	 */
	public ServerStreamConnection(Socket socket) throws IOException
	{
		super();
		_connection = socket;
		_instream = _connection.getInputStream();
		_outstream = _connection.getOutputStream();
		incrementOpenCount();
	}


	@Override
	public boolean isConnected()
	{
		if (_connection == null)
			return false;
		return true;
	}
	
	
	@Override
	public void close()
	{
		if (_connection == null)
			return;
		try
		{
			if (_instream != null)
				_instream.close();
			if (_outstream != null)
				_outstream.close();
			if (_connection != null)
				_connection.close();
		}
		catch (IOException ioe)
		{
			// An IOException skips the remaining closes in the try, but the finally still clears
			// the fields and calls notifyOwner.
			return;
		}
		finally
		{
			_instream = null;
			_outstream = null;
			_connection = null;
			notifyOwner();
		}
		
	}


	@Override
	public boolean matches(String host, int port)
	{
		SocketAddress socket_addr = _connection.getRemoteSocketAddress();
		if (socket_addr instanceof InetSocketAddress)
		{
			InetSocketAddress inet_addr = (InetSocketAddress) socket_addr;
			// Matching uses the remote host name, so a host given as a literal address that the
			// socket reports by name does not match. getHostName may perform a reverse lookup.
			if (inet_addr.getHostName().equals(host) && inet_addr.getPort() == port)
				return true;
		}
		return false;
	}


	public OutputStream getOutputStream() throws IOException
	{
		// After close both stream getters return null rather than throwing.
		if (_connection == null)
			return null;
		if (_outstream == null)
			_outstream = _connection.getOutputStream();
		return _outstream;
	}


	public InputStream getInputStream() throws IOException
	{
		if (_connection == null)
			return null;
		if (_instream == null)
			_instream = _connection.getInputStream();
		return _instream;
	}


	@Override
	public String toString()
	{
		// Host and port are cached on the first call made while the socket is open, so the address
		// still prints after close. "<closed>" appears only when no such call happened or the
		// address is not an InetSocketAddress.
		if (_host == null && _connection != null)
		{
			SocketAddress socket_addr = _connection.getRemoteSocketAddress();
			if (socket_addr instanceof InetSocketAddress)
			{
				InetSocketAddress inet_addr = (InetSocketAddress) socket_addr;
				_host = inet_addr.getHostName();
				_port = inet_addr.getPort();
			}
		}
		if (_host != null)
			return _host + ":" + _port;
		else
			return "<closed>";
	}


	private String _host = null;
	private int _port = -1;
	private Socket _connection = null;
	private InputStream _instream = null;
	private OutputStream _outstream = null;
}
