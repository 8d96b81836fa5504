package com.dalvinia.net.http.server;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.io.ChannelConnection;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ConnectionListener;
import com.dalvinia.net.io.ChannelServer;
import com.dalvinia.net.io.ChannelServerListener;
import com.dalvinia.net.io.IOChannelRunner;
import com.dalvinia.util.MethodDispatcher;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * An HTTP Server.  Runs on a port, does nothing with requests
 * other than routing them to a different class.  A BaseServer
 * is responsible for only routing these calls.  This allows
 * developers to implement a component with a different implementation.
 * 
 *
 */
public abstract class BaseServer implements HttpServer,ChannelServerListener {
	
	/**
	 * The runner thread starts here, even before start(); stop() disposes it, so a stopped server
	 * cannot be restarted.
	 */
	public BaseServer(String name,NetworkContext network_context)
	{
		if(name == null){
			name=this.getClass().getSimpleName();
		}				
		_runner = new IOChannelRunner();
		_runner.setName(name+" ChannelRunner");
		_runner.start();
		
		_server = new ChannelServer(_runner);
		_server.addChannelServerListener(this);
		// Default port is 80; call setPort before start() to use another.
		_server.setPort(HttpConstants.DEFAULT_HTTP_PORT);
		_context = network_context;
	}
	
	/**
	 * Defines what a given connection should be handled as.
	 * May be an ChannelConnectionHandler for a direct connection,
	 * or a ProxyClient for a proxied connection which subclasses
	 * ChannelConnectionHandler.
	 */
	protected abstract ChannelConnectionHandler handleConnection(ChannelConnection conn); 
							
	/**
	 * @}
	 ********************* Server Implementation *******************************
	 * @{
	 */

	/** @see ChannelServerListener#started(ChannelServer) */
	public void started(ChannelServer c)
	{
		// Events caused by pause() or restart() stop and start the channel server, so they are not
		// passed on as server start or stop.
		if (!_paused)
			_listener.started(this,_server.getPort());
	}
	
	/** @see ChannelServerListener#stopped(ChannelServer) */
	public void stopped(ChannelServer c)
	{
		if (!_paused)
			_listener.stopped(this);
	}
	
	/** @see ChannelServerListener#channelOpened(ChannelServer, SocketChannel) */
	public void channelOpened(ChannelServer server, SocketChannel chan)
	{
		// refuse the connection if the connection limit is reached
		if (_close_connections_over_limit && 
				_max_connections != -1 &&
				_active_connections >= _max_connections)
		{
			// refuse connection
			try
			{
				// The return inside the try skips the second log line; that line is reached only
				// when close() throws.
				chan.close();
				Debug.log.out("connection refused.");
				return;
			}
			catch (IOException e){}
			catch (Throwable t){}
			Debug.log.out("connection refused.");
			
			return;
		}

		// start handling connection
		ChannelConnection conn = new ChannelConnection(chan);
		if (_secure)
			secureConnection();
		// A subclass decides the handler type; listeners are told before the remover is attached.
		ChannelConnectionHandler ch = handleConnection(conn);
		_conn_listener.connectionOpened(ch);
		ch.addConnectionListener(_remover);
		// Counted only after the handler is set up; ConnectionRemover decrements it when the
		// connection closes.
		_active_connections++;
		
		// Instead of refusing, accepting stops at the limit and resumes once a connection closes;
		// the default limit is 2.
		if (_refuse_connections_over_limit && 
				_active_connections >= _max_connections)
		{
			pause();
		}
	}

	/** Called for secure connections; does nothing */
	private void secureConnection() {}
	
	/* @} **************************** Pause ***************************
	 * @{
	 */
	
	/** Stops new connections from being accepted */
	public void pause()
	{
		// Setting _paused before stop() keeps the stopped() callback from reaching listeners.
		if (!_paused)
		{
			Debug.log.out("BaseServer.pause()");
			_paused = true;
			_server.stop();
		}
	}
	
	/** Resumes accepting connections, if paused */
	public void restart()
	{
		if (_paused)
		{
			try
			{
				Debug.log.out("BaseServer.restart()");
				// _paused is cleared only after a successful start; on IOException the error is
				// logged and listeners are told the server has stopped.
				_server.start();
				_paused = false;
			}
			catch (IOException e)
			{
				Debug.log.out("BaseServer.restart() failed: " + e);
				_paused = false;
				_listener.stopped(this);
			}
		}
	}

	/* @} **************************** Utility/Test ***************************
	 * @{
	 */	
	public boolean isRunning(){ return _server.isRunning();	}
	public void setPort(int port){ _server.setPort(port); }
	public int getPort(){ return _server.getPort(); }
	
	/**
	 * start() and stop() notify listeners directly, since the channel server callbacks may be
	 * suppressed while paused.
	 */
	public synchronized void start() throws IOException
	{
		_server.start();
		if (_paused)
			_listener.started(this,getPort());
	}
	
	public synchronized void stop()
	{
		_server.stop();
		// The runner is disposed, so after this the instance cannot be started again.
		_runner.dispose();
		if (_paused)
			_listener.stopped(this);
	}
	
	/* @} **************************** Secure ***************************
	 * @{
	 */
	public boolean isSecure(){ return _secure; }
	public void setSecure(boolean secure)
	{
		// Only checked when a connection opens; secureConnection() currently does nothing.
		_secure = secure;
	}
	
	/* @} **************************** Listeners and Dispatchers ***************************
	 * @{
	 */	
	
	public void addHttpServerListener(HttpServerListener l){ _listener_manger.addTarget(l);	}
	public void removeHttpServerListener(HttpServerListener l){	_listener_manger.removeTarget(l);	}
	
	private final MethodDispatcher _listener_manger = new MethodDispatcher(HttpServerListener.class);
	/**
	 * A dispatcher proxy that forwards each call to every added listener; with none added, calls
	 * do nothing.
	 */
	protected final HttpServerListener _listener = (HttpServerListener)MethodDispatcher.getImplementation(_listener_manger);
	
	/* @} **************************** Listeners and Dispatchers ***************************
	 * @{
	 */	
	
	public void addConnectionListener(ConnectionListener l){ _conn_listener_manger.addTarget(l); }
	public void removeConnectionListener(ConnectionListener l){	_conn_listener_manger.removeTarget(l);	}
	
	private MethodDispatcher _conn_listener_manger = new MethodDispatcher(ConnectionListener.class);
	protected ConnectionListener _conn_listener = (ConnectionListener)MethodDispatcher.getImplementation(_conn_listener_manger);
	
	class ConnectionRemover implements ConnectionListener
	{
		@Override
		public void connectionInitiated(ChannelConnectionHandler source){}

		@Override
		public void connectionOpened(ChannelConnectionHandler source){}

		@Override
		public void connectionClosed(ChannelConnectionHandler source,com.aldelix.util.Error exit_error)
		{
			// Changed on connection callbacks and in channelOpened without locking, so the count
			// relies on those running on the same thread.
			_active_connections--;
			if (_refuse_connections_over_limit && _active_connections < _max_connections)
			{
				if (_paused)
					restart();
			}
		}
	}
	
	/* @} **************************** Fields ***************************
	 * @{
	 */
	
	private ConnectionRemover _remover = new ConnectionRemover(); 
	protected IOChannelRunner _runner;
	protected ChannelServer _server;
	protected NetworkContext _context;
	
	protected boolean _secure = false;
	
	private int _max_connections = 2;
	private int _active_connections = 0;
	private boolean _paused = false;
	private boolean _close_connections_over_limit = false;
	private boolean _refuse_connections_over_limit = false;
}
