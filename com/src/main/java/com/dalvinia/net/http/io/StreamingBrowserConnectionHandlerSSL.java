/*
 * Browser-side handler whose channel to the browser is SSL and which forwards the server's bytes
 * unparsed. Its listener, attached to each server connection as it opens, hands every block read
 * from the server channel straight to sendBytesToBrowser. serverConnectionInitiated is overridden,
 * so this listener is registered instead of the parser-based one, and no header rebuilding takes
 * place.
 */
package com.dalvinia.net.http.io;

import com.dalvinia.net.io.BaseChannelHandler;
import com.dalvinia.net.io.BaseChannelHandlerSSL;
import com.dalvinia.net.io.ChannelIOListener;
import com.dalvinia.net.io.IOChannelHandler;
import com.dalvinia.net.io.IOChannelRunner;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLContext;

public class StreamingBrowserConnectionHandlerSSL extends StreamingBrowserConnectionHandler
{

	public StreamingBrowserConnectionHandlerSSL(IOChannelRunner channel_runner, ChannelConnection connection)
	{
		super(channel_runner, connection);
	}
	
	private class StreamingResponseListener implements ChannelIOListener, ConnectionListener
	{

		@Override
		public void connectionInitiated(ChannelConnectionHandler connection)
		{
			// do nothing		
		}

		@Override
		public void connectionOpened(ChannelConnectionHandler connection)
		{
			((ServerConnectionHandler) connection).addChannelIOListener(this);
		}

		@Override
		public void connectionClosed(ChannelConnectionHandler connection, com.aldelix.util.Error error)
		{
			((ServerConnectionHandler) connection).removeChannelIOListener(this);	
		}

		/* (non-Javadoc)
		 * @see com.dalvinia.net.io.ChannelIOListener#channelBytesRead(com.dalvinia.net.io.IOChannelHandler, java.nio.ByteBuffer)
		 */
		@Override
		public void channelBytesRead(IOChannelHandler channel_handler, ByteBuffer buffer)
		{
			// Raw bytes go to the browser exactly as read, with no parsing or header changes.
			sendBytesToBrowser(buffer);
		}

		@Override
		public void channelBytesWritten(IOChannelHandler channel_handler, ByteBuffer buffer, int length)
		{
			// do nothing
		}
	}

	@Override
	protected BaseChannelHandler createChannelHandler(IOChannelRunner channel_runner, SocketChannel socket_channel)
	{
		// Wraps the accepted browser socket in an SSL channel handler.
		return new BaseChannelHandlerSSL(channel_runner, socket_channel, new BaseChannelHandlerOwnerImpl());		
	}
	
	public void setSSLContext(SSLContext ssl_context)
	{
		((BaseChannelHandlerSSL) _channel_handler).setSSLContext(ssl_context, false);
	}

	/* (non-Javadoc)
	 * @see com.dalvinia.net.http.io.StreamingBrowserConnectionHandler#serverConnectionInitiated(com.dalvinia.net.http.io.ServerConnectionHandler)
	 */
	@Override
	public void serverConnectionInitiated(ServerConnectionHandler server_connection)
	{
		// Created once and reused for every server connection; this field is separate from the
		// parent's private one.
		if (_listener == null)
		{
			_listener = new StreamingResponseListener();
		}
		server_connection.addConnectionListener(_listener);
	}
	
	private StreamingResponseListener _listener = null;
}
