/*
 * Accepts browser connections for a proxy and hands each one to a plain or SSL proxy worker. For
 * each connection, handleConnection picks a streaming or whole-message browser handler from a
 * system property, then builds the worker with two relay listeners and the intercept list. A
 * listener added in the constructor closes any connection to this server's port whose remote
 * address belongs to a local network interface. Secure workers share one server SSL context, which
 * is built on first use, cached, and cleared by reset.
 */
package com.dalvinia.net.http.server.proxy;

import com.aldelix.net.ssl.ClientCertificateManager;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.recorder.InterceptList;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.io.BrowserConnectionHandler;
import com.dalvinia.net.http.io.ChannelConnection;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ConnectionHandlerFactory;
import com.dalvinia.net.http.io.ConnectionListener;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.net.http.server.BaseServer;
import com.dalvinia.trainer.playback.SSLContextFactory;
import com.dalvinia.util.MethodDispatcher;

import java.io.IOException;
import java.net.NetworkInterface;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

public class WebProxyServer extends BaseServer {
	/**
	 * Field initializers run after super returns and before the rest of this body, so the listener
	 * dispatcher already exists when the guard listener is added here.
	 */
	public WebProxyServer(String aName, NetworkContext aNetworkContext, InterceptList i){
		super(aName, aNetworkContext);
		_interceptList = i;
		this.addServerConnectionListener(
			new ConnectionListener() {
				public void connectionInitiated(ChannelConnectionHandler aServerConnectionHandler) {				}

				public void connectionOpened(ChannelConnectionHandler aBrowserConnectionHandler) {
					try {
						// make sure the connection is being made to the WebProxyServer's port before the network interface check below
						if (aBrowserConnectionHandler.getConnection().getPort() != getPort()) return;

						// close the connection if it comes from a local interface and would circumvent the proxy
						if (NetworkInterface.getByInetAddress(aBrowserConnectionHandler.getConnection().getRemoteAddress()) != null) {
							Debug.log.out("WebProxyServerWorker - detected attempt to open connection to self, closing");
							((ServerConnectionHandler) aBrowserConnectionHandler).close(new ProxyError());
						}
					}
					catch(IOException aException) {
					}
				}

				public void connectionClosed(ChannelConnectionHandler aBrowserConnectionHandler,com.aldelix.util.Error anError) {				}
			}
		);
	}

	/**
	 * The worker is built for its side effects and no reference to it is kept here. Only the
	 * browser handler goes back to the caller.
	 */
	protected ChannelConnectionHandler handleConnection(ChannelConnection aBrowserConnection) {
		BrowserConnectionHandler aBrowserConnectionHandler;

		// The property is read for each connection, so a change affects only connections accepted
		// afterwards.
		if (SystemProperties.getInstance().isStreamingEnabled())
			aBrowserConnectionHandler = ConnectionHandlerFactory.createStreamingBrowserConnectionHandler(_runner, aBrowserConnection, this.isSecure());
		else
			aBrowserConnectionHandler = ConnectionHandlerFactory.createWholeMessageBrowserConnectionHandler(_runner, aBrowserConnection, this.isSecure());

		if (isSecure()) {
			WebProxyServerWorkerSSL aSSLWorker = 
				new WebProxyServerWorkerSSL(_runner, _context, aBrowserConnectionHandler, _server_connection_message_relay, _web_proxy_message_relay, _interceptList);
			try {
				// If building the context throws, the error is only logged. The worker then gets
				// no server context, but the handler is still returned.
				aSSLWorker.setServerSSLContext(getServerSSLContext());
			}
			catch(Exception e) {
				// a failure to get the SSL context is only logged
				Debug.log.out("WebProxyServer - error initializing shared server SSL context", e);
			}
		}
		else
			new WebProxyServerWorker(_runner, _context, aBrowserConnectionHandler, _server_connection_message_relay, _web_proxy_message_relay,_interceptList);

		return aBrowserConnectionHandler;
	}

	/**
	 * Dropping the cache makes the next secure connection build a new context from the current SSL
	 * preferences and default client certificate.
	 */
	public synchronized void reset() {
		_server_ssl_context = null;
	}

	/**
	 * Synchronized together with reset so that concurrent connections build at most one context.
	 * If creation throws, the field stays null and the next call tries again.
	 */
	private synchronized SSLContext getServerSSLContext() throws GeneralSecurityException, IOException {
		if (_server_ssl_context == null) {
			_server_ssl_context =
				SSLContextFactory.createServerSSLContext(_context.getSslConnectionPreferences(), ClientCertificateManager.getInstance().getDefaultClientCertificate());
		}

		return _server_ssl_context;
	}

	public void addServerConnectionListener(ConnectionListener aConnectionListener) {_server_connection_listener_manger.addTarget(aConnectionListener);}
	public void removeServerConnectionListener(ConnectionListener aConnectionListener) {_server_connection_listener_manger.removeTarget(aConnectionListener);}
	public void addWebProxyListener(WebProxyListener aWebProxyListener) {_web_proxy_listener_manager.addTarget(aWebProxyListener);}
	public void removeWebProxyListener(WebProxyListener aWebProxyListener) {_web_proxy_listener_manager.removeTarget(aWebProxyListener);}

	private final MethodDispatcher _server_connection_listener_manger = new MethodDispatcher(ConnectionListener.class);
	/**
	 * Workers get this relay object, not the listener list. Listeners added or removed later are
	 * registered with the same dispatcher behind it.
	 */
	protected final ConnectionListener _server_connection_message_relay = (ConnectionListener) MethodDispatcher.getImplementation(_server_connection_listener_manger);

	private final MethodDispatcher _web_proxy_listener_manager = new MethodDispatcher(WebProxyListener.class);
	private final WebProxyListener _web_proxy_message_relay = (WebProxyListener) MethodDispatcher.getImplementation(_web_proxy_listener_manager);

	private final InterceptList _interceptList;
	/**
	 * Null until the first secure connection needs it, and again after reset.
	 */
	private SSLContext _server_ssl_context = null;
}
