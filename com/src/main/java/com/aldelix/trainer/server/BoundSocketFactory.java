package com.aldelix.trainer.server;

import com.aldelix.util.Debug;

import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * This socket factory binds sockets to specific addresses
 */
@Deprecated
class BoundSocketFactory extends RMISocketFactory implements Serializable
{
	BoundSocketFactory(InetAddress bind)
	{
		bindAddress = bind;
	}

	public ServerSocket createServerSocket(int port) throws IOException
	{
		// Backlog of 50, bound to bindAddress. A null bindAddress binds to the wildcard address.
		ServerSocket socket =  new ServerSocket(port, 50, bindAddress);
		cleanupRefs();
		// Sockets are held weakly, so tracking them does not keep unreferenced sockets from being
		// collected.
		_sockets.add( new WeakReference<Object>(socket));
		return(socket);
	}

	public Socket createSocket(String host, int port) throws IOException
	{
		// Local port 0 lets the OS choose an ephemeral port on bindAddress.
		Socket socket = new Socket(host, port, bindAddress, 0);
		cleanupRefs();
		_sockets.add( new WeakReference<Object>(socket));
		return(socket);
	}

	/**
	 * Cleans up stale weak references that no longer point to anything. This
	 * may be called after creating sockets, prior to making track of new ones.
	 */
	private void cleanupRefs()
	{
		// Without this pruning, the list would grow with every socket ever created.
		for (final Iterator<Reference<Object>> iter = _sockets.iterator(); iter.hasNext(); )
		{
			final Reference<Object> ref = iter.next();
			if (ref.get() == null) iter.remove();
		}
		return;
	}

	/**
	 * Shutdown and close all open sockets (client and servers) created by this
	 * factory. This causes use of the factory and its sockets to unexpectedly
	 * fail.
	 */
	public void destroy() throws IOException
	{
		// References that have been cleared are skipped. The first close that throws aborts the
		// loop, leaving later sockets open.
		for (final Reference<Object> ref : _sockets)
		{
			final Object resource = ref.get();
			if (resource instanceof Socket)
			{
				close((Socket) resource);
			}
			else if (resource instanceof ServerSocket)
			{
				close((ServerSocket) resource);
			}
		}
		return;
	}

	private static void close(Socket socket) throws IOException
	{
		if (socket.isClosed() == false)
		{
			socket.close();
		}
	}

	private static void close(ServerSocket socket) throws IOException
	{
		if (socket.isClosed() == false)
		{
			socket.close();
		}
	}

	/**
	 * Special code for handling serialized classes during de-serialization outside
	 * of the <tt>ObjectInputStream</tt> hierarchy.
	 */
	Object readResolve() throws ObjectStreamException
	{
		Debug.log.out("Legacy Remote Engine Warning - recieved instance of " + this.getClass());
		return(this);
	}

	private final Collection<Reference<Object>> _sockets = new LinkedList<Reference<Object>>();

	InetAddress bindAddress;
}
