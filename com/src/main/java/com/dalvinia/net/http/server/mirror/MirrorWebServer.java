package com.dalvinia.net.http.server.mirror;

import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.io.BrowserConnectionHandler;
import com.dalvinia.net.http.io.ChannelConnection;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ConnectionHandlerFactory;
import com.dalvinia.net.http.server.BaseServer;

/**
 * A basic web proxy server that depends upon the Transactor to
 * proxy each incoming request to the upstream server to generate
 * a simple downstream response.
 */
public class MirrorWebServer extends BaseServer {

	public MirrorWebServer(NetworkContext ctxt, String hostname) {
		// The upstream host is kept and given to each worker created per connection.
		super(null, ctxt);
		_hostname = hostname;
	}

	/**
	 * Affects only connections accepted after the call, since each worker takes a copy of the flag
	 * when it is created.
	 */
	public void setRecordAsLocal(boolean record_as_local)
	{
		_record_as_local = record_as_local;
	}
	
	protected ChannelConnectionHandler handleConnection(
	        ChannelConnection connection) 
	{
		BrowserConnectionHandler handler = ConnectionHandlerFactory.createWholeMessageBrowserConnectionHandler(_runner, connection, isSecure());

		// Unlike the file server, each connection gets its own worker thread and upstream pool,
		// released when that connection closes.
		MirrorServerWorker worker = new MirrorServerWorker(_runner,_context,_hostname, _record_as_local);
		worker.start();
	    handler.addTransactionListener(worker);
	    handler.addConnectionListener(worker);

	    return handler;
	}

	/** The upstream host being mirrored. */
	private String _hostname;
	
	/** 
	 * A flag that specifies whether responses that are
	 * recorded are handled as local or not.
	 */
	private boolean _record_as_local = true;
} /* End of MirrorWebServer class */
