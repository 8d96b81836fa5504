package com.dalvinia.net.http.server;

import com.dalvinia.net.http.io.ConnectionListener;

import java.io.IOException;

/**
 * An HTTP Server.  Runs on a port, does nothing with requests
 * other than routing them to a different class.  A HttpServer
 * is responsible for only routing these calls.  This allows
 * developers to implement a component with a different implementation.
 *
 */
public interface HttpServer {
	
	/**
	 * Takes effect when the server next starts.
	 */
	public abstract void setPort(int port);
	public abstract int getPort();
		
	/**
	 * Listeners receive started(server, port) when the server begins listening.
	 */
	public abstract void start() throws IOException;
	public abstract void stop();

	public abstract boolean isRunning();

	public abstract boolean isSecure();
	public abstract void setSecure(boolean secure);
	
	/**
	 * Listeners are told of server start and stop, not each request.
	 */
	public abstract void addHttpServerListener(HttpServerListener l);
	public abstract void removeHttpServerListener(HttpServerListener l);
		
	public void addConnectionListener(ConnectionListener l);
	public void removeConnectionListener(ConnectionListener l);
}
