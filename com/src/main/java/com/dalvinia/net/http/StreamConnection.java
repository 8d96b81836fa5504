package com.dalvinia.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Client connection over a plain blocking socket.
 */
public class StreamConnection extends HttpClientConnection
{
	public StreamConnection(String host, int port)
	{
		super(host, port);
	}


	/**
	 * Connects to the host and port; an open connection is left as it is.
	 */
	@Override
	public void open() throws IOException
	{
		if (isConnected())
			return;
		Socket socket = createSocket();
		try
		{
			// The streams are taken before the socket is stored, so a failure here leaves the
			// connection closed rather than half open.
			_instream = socket.getInputStream();
			_outstream = socket.getOutputStream();
		}
		catch (IOException e)
		{
			socket.close();
			throw e;
		}
		_socket = socket;
		// Counted only once the socket is stored, so failed attempts are not counted.
		incrementOpenCount();
	}


	protected Socket createSocket() throws IOException
	{
		Socket socket = new Socket();
		socket.connect(new InetSocketAddress(_host, _port));
		return socket;
	}


	@Override
	public boolean isConnected()
	{
		return _socket != null && !_socket.isClosed();
	}


	@Override
	public void close()
	{
		// A second close returns here without notifying the owner again.
		if (_socket == null)
			return;
		try
		{
			_socket.close();
		}
		catch (IOException e)
		{
			// The socket is dropped either way.
		}
		finally
		{
			// The fields are cleared and the owner notified even when closing throws, so
			// isConnected is false afterwards.
			_socket = null;
			_instream = null;
			_outstream = null;
			notifyOwner();
		}
	}


	private Socket _socket = null;
	private InputStream _instream = null;
	private OutputStream _outstream = null;
}
