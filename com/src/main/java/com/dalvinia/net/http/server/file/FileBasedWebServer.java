package com.dalvinia.net.http.server.file;

import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.io.BrowserConnectionHandler;
import com.dalvinia.net.http.io.ChannelConnection;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ConnectionHandlerFactory;
import com.dalvinia.net.http.server.BaseServer;

import java.io.File;

/**
 * A basic Web Server that is capable of returning static files from
 * the file system as responses to requests.
 */
public class FileBasedWebServer extends BaseServer {

	/**
	 * Convenience form that wraps the root path in a File and delegates to the File constructor.
	 */
	public FileBasedWebServer(NetworkContext ctxt, String fileroot) {
		this(ctxt, new File(fileroot));
	}
	
	public FileBasedWebServer(NetworkContext ctxt, File fileroot) {
		super(null, ctxt);
		
		// One worker thread is started per server and shared by every connection, so all requests
		// are served in arrival order on that single thread.
		_worker = new FileServerWorker(fileroot);
	    _worker.start();
	}  

	protected ChannelConnectionHandler handleConnection(ChannelConnection connection) {
		// The handler is added as a listener on the shared worker, which queues each completed
		// request for it.
		BrowserConnectionHandler handler = ConnectionHandlerFactory.createWholeMessageBrowserConnectionHandler(_runner, connection, isSecure());
		handler.addTransactionListener(_worker);
	  
	  return handler;
	}

	/** Does all of the work for the server. */
	private FileServerWorker _worker = null;

} /* End of FileBasedWebServer class */
