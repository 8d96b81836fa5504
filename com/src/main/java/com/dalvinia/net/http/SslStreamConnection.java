package com.dalvinia.net.http;

import com.aldelix.net.ssl.GullibleX509TrustManager;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

/**
 * Client connection over an SSL socket. As everywhere in the program's playback, the server's
 * certificate is accepted whoever issued it, so test servers with their own certificates can be
 * reached.
 */
public class SslStreamConnection extends StreamConnection
{
	public SslStreamConnection(String host, int port)
	{
		super(host, port);
	}


	@Override
	protected Socket createSocket() throws IOException
	{
		Socket plain = super.createSocket();
		try
		{
			// The SSL socket is layered over the already connected plain socket; passing true
			// makes closing it close the plain socket too.
			SSLSocket socket = (SSLSocket) getContext().getSocketFactory().createSocket(plain, _host, _port, true);
			socket.startHandshake();
			return socket;
		}
		catch (IOException e)
		{
			// Closing the plain socket on failure means a failed handshake leaves no open
			// connection behind.
			plain.close();
			throw e;
		}
	}


	/**
	 * Synchronized so that concurrent first connections build one shared context. A failed set-up
	 * leaves it null, so the next call tries again.
	 */
	private static synchronized SSLContext getContext() throws IOException
	{
		if (_context == null)
		{
			try
			{
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(null, new TrustManager[] { new GullibleX509TrustManager() }, new SecureRandom());
				_context = context;
			}
			catch (GeneralSecurityException e)
			{
				throw new IOException("Unable to set up SSL", e);
			}
		}
		return _context;
	}


	private static SSLContext _context = null;
}
