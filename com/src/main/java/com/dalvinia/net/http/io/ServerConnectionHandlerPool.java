/*
 * Pools server connection handlers per host:port in two lists: handlers handed out to callers and
 * handlers returned for reuse. getHandlerDirect chooses the target (a configured host redirect
 * overrides the client's host), resolves a proxy and advances the client certificate for SSL. It
 * then reuses an idle handler for that target or creates one while the per-host count is below the
 * network context's limit, and otherwise returns null. Callers hand a handler back with
 * returnHandler to make it reusable, or drop it with discardHandler. New handlers get either a
 * filter assembler or a data-source adapter with proxy and server authenticators and an optional
 * redirect interceptor. closeAll shuts everything down and forces a fresh SSL context and
 * certificate on the next SSL request.
 */
package com.dalvinia.net.http.io;

import com.aldelix.net.ssl.ClientCertificateManager;
import com.aldelix.param.OutOfDataError;
import com.aldelix.param.ParameterProvider;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.auth.AuthenticationInterceptor;
import com.dalvinia.net.http.auth.AuthenticationStateRegistry;
import com.dalvinia.net.http.auth.HttpAuthenticationType;
import com.dalvinia.net.http.auth.ProxyAuthenticationStateFactory;
import com.dalvinia.net.http.parsing.BodyParserPool;
import com.dalvinia.net.http.parsing.FilterAssembler;
import com.dalvinia.net.http.parsing.HostHeaderParser;
import com.dalvinia.net.http.parsing.HttpAssembler;
import com.dalvinia.net.io.IOChannelRunner;
import com.dalvinia.trainer.playback.SSLContextFactory;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.HttpAssemblerAdapter;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ServerConnectionHandlerPool {


	public ServerConnectionHandlerPool(final IOChannelRunner runner, final NetworkContext networkContext, final ConnectionListener connListener) {
		this(runner, networkContext, connListener, null);
	}

	/**
	 * The only constructor that creates and starts its own runner; the other constructors use the
	 * runner they are given as is.
	 */
	public ServerConnectionHandlerPool(final NetworkContext networkContext) {
		this(new IOChannelRunner(), networkContext, null, null);
		_runner.start();
	}

	public ServerConnectionHandlerPool(final IOChannelRunner runner, final NetworkContext networkContext, final ConnectionListener connListener, final UserState state) {
		_runner = runner;
		_network_context = networkContext;
		// One parser more than the per-host connection limit, for example a limit of 6 gives a
		// pool of 7.
		_body_parser_pool = new BodyParserPool(_network_context.getMaxConnectionsPerHost() + 1);
		_conn_listener = connListener;
		_state = state;
		_proxy_authenticator = networkContext.getProxyAuthenticationStateFactory();
	}

	/**
	 * If we are using client certificates, increment to the next one 
	 */
	protected void incrementClientCertificate() throws GeneralSecurityException, IOException, InterruptedException, OutOfDataError {
		// Advances at most once between closeAll calls, because the flag starts true and only
		// closeAll sets it again. closeAll also clears the SSL context, so getSSLContext rebuilds
		// with the new key manager factory. Without user state the certificate manager gets a null
		// parameter provider.
		if (!_increment_required) return;

		final ParameterProvider pp;
		if (_state != null) {
			pp = _state.getParameterProvider();
		} else {
			pp = null;
		}

		_key_manager_factory = ClientCertificateManager.getInstance().getNextClientCertificate(pp);
		_increment_required = false;
	}

	/**
	 * Passes no assembler and turns every exception into a logged null, so callers cannot tell a
	 * refusal from a failure.
	 */
	public ServerConnectionHandler getHandler(final String hostPort, final String fullURL, final boolean useSSL) {
		try {
			return getHandlerDirect(hostPort, fullURL, useSSL, null);
		} catch (Exception e) {
			Debug.log.out(this.getClass().getSimpleName() + ".getHandler(\"" + hostPort + "\", \"" + fullURL + "\", " + useSSL + ')', e);
			return null;
		}
	}

	/**
	 * Synchronized because it moves handlers between the two lists. Proxy resolution uses the
	 * client's host even when a host redirect changes the connection target.
	 */
	public synchronized ServerConnectionHandler getHandlerDirect(final String clientHostPort, final String fullURL, final boolean useSSL, DataSourceAssembler assembler) throws OutOfDataError, GeneralSecurityException, IOException, InterruptedException, ServerAccessDeniedException {
		final String hostPort;
		final String proxyHostPort;
		try {
			// Use the redirected host, if any, otherwise the client's host
			final String redirectHostPort = this._network_context.getHostRedirect(useSSL);
			if (redirectHostPort == null) {
				hostPort = clientHostPort;
			} else {
				hostPort = redirectHostPort;
			}

			// Determine if we should send this request through an HTTP proxy

			proxyHostPort = resolveProxy(HostHeaderParser.getHost(clientHostPort), fullURL);

		} catch (Exception e) {
			Debug.log.out(this.getClass().getSimpleName() + ".getHandler() - unable to get handler for " + clientHostPort + ", " + fullURL, e);
			return null;
		}

		if (useSSL) {
			incrementClientCertificate();
		}

		// Search for a recycled handler
		int index = findAvailableHandler(hostPort);
		final ServerConnectionHandler handler;

		// There is no idle handler for the target. A new one is created only while in-use handlers
		// for it stay under the limit: with a limit of 2 and 2 in use, the result is null. Running
		// out of memory is also logged and turns into null.
		if (index < 0) {
			assert countHandlers(hostPort, _available_handlers) == 0;
			final int connectionsToHost = countHandlers(hostPort, _used_handlers);
			if (connectionsToHost < _network_context.getMaxConnectionsPerHost()) {
				// create one
				try {
					return createHandler(hostPort, useSSL, proxyHostPort, assembler);
				} catch (OutOfMemoryError e) {
					Debug.log.out("Unable to allocate new connection to server " + hostPort, e);
					return null;
				}
			}
			return null;
		} else {
			// The handler moves to the in-use list. SSL handlers get the pool's current context,
			// which may be new after closeAll.
			handler = _available_handlers.remove(index);

			assert _used_handlers.contains(handler) == false;
			_used_handlers.add(handler);

			if (handler instanceof ServerConnectionHandlerSSL) {
				((ServerConnectionHandlerSSL) handler).setSSLContext(getSSLContext());
			}

			if (_debug_show_updates) {
				Debug.log.out("ConnectionHandlerPool.getHandler() - getting existing handler: " + handler.toString());
			}

			// Runs on every reuse, so an assembler from an earlier request is either replaced or
			// reset.
			reconfigureHandler(handler, assembler);

			return handler;
		}
	}

	/** @return the proxy to use or <code>null</code> if this address should be accessed directly */
	private String resolveProxy(final String clientHostPort, final String fullURL) throws Exception {
		final String proxyHostPort = _network_context.getProxyCalculator().getProxyAddressAndPort(clientHostPort, fullURL);
		if (proxyHostPort != null) {
			if (_debug_proxy) Debug.log.out(this.getClass().getSimpleName() + ".resolveProxy() - Using proxy " + proxyHostPort + " for " + fullURL);
			return proxyHostPort;
		} else {
			return null;
		}
	}

	/**
	 * Scans from the end and stops at the first connected match. If no match is connected, it
	 * returns the lowest matching index. For [A(h, idle), B(other), C(h, idle)] the scan gives 0,
	 * but gives 2 if C is connected.
	 */
	private int findAvailableHandler(final String hostPort) {
		int index = -1;
		for (int i = _available_handlers.size() - 1; i >= 0; --i) {
			ServerConnectionHandler handler = _available_handlers.get(i);

			// see if it matches the request server
			if (handler.isHostPort(hostPort)) {
				index = i;

				// if it's connected, use it regardless.
				if (handler.isConnected()) {
					// can break now, we know we have the best one
					break;
				}
			}
		}
		return index;
	}

	/**
	 * Total across both lists, for a single target.
	 */
	public int countHandlers(final String hostPort) {
		return countHandlers(hostPort, _available_handlers) + countHandlers(hostPort, _used_handlers);
	}

	private static int countHandlers(final String hostPort, final ArrayList<ServerConnectionHandler> handlers) {
		int count = 0;
		for (int i = handlers.size() - 1; i >= 0; --i) {
			ServerConnectionHandler handler = handlers.get(i);

			// see if it matches the request server
			if (handler.isHostPort(hostPort)) {
				++count;
			}
		}
		return count;
	}

	/**
	 * Handlers not found in the in-use list are ignored, so returning one twice or returning null
	 * changes nothing.
	 */
	public synchronized void returnHandler(final ServerConnectionHandler sch) {
		final int index = _used_handlers.indexOf(sch);
		if (index < 0) {
			// may be null, or not registered in the first place
			return;
		}

		if (_debug_show_updates) {
			Debug.log.out("ConnectionHandlerPool.returnHandler() - returning handler: " + sch);
		}

		// move the handler to the available list
		final Object removed = _used_handlers.remove(index);
		assert sch == removed;
		assert _available_handlers.contains(sch) == false;
		_available_handlers.add(sch);
	}

	/**
	 * Removes from whichever list holds the handler, without closing it, and returns false when
	 * neither list has it.
	 */
	public boolean discardHandler(final ServerConnectionHandler handler) {
		return _used_handlers.remove(handler) || _available_handlers.remove(handler);
	}

	/**
	 * Looks only in the idle list, so a handler still in use is left alone and false is returned.
	 */
	public boolean discardIfInactive(final ChannelConnectionHandler handler) {
		return _available_handlers.remove(handler);
	}

	/**
	 * With a caller assembler, it binds that assembler to the handler and installs it in the
	 * handler's adapter. Without one, it resets the adapter's existing assembler so that no
	 * request state carries over.
	 */
	private void reconfigureHandler(final ServerConnectionHandler handler, DataSourceAssembler assembler) {
		HttpAssembler assembler_ = handler.getAssembler();

		if (assembler != null) {
			assembler.setConnectionState(handler);
			if (assembler_ instanceof HttpAssemblerAdapter) {
				((HttpAssemblerAdapter) assembler_).setAssembler(assembler);
			}
		} else {
			if (assembler_ instanceof HttpAssemblerAdapter) {
				assembler = ((HttpAssemblerAdapter)assembler_).getAssembler();
				if (assembler != null) {
					assembler.reset();
				}
			}
		}
	}

	/**
	 * A filter assembler is used when user state exists and data sources are off. Otherwise an
	 * adapter is installed only when a server registry, a proxy registry or a caller assembler is
	 * present. The proxy authenticator is added before the server one, and the redirect
	 * interceptor only on this adapter path.
	 */
	private void configureNewHandler(final ServerConnectionHandler handler, final String proxyHostPort, DataSourceAssembler assembler) {
		if (_state != null && !_use_datasources) {
			final FilterAssembler filterAssembler = new FilterAssembler();
			filterAssembler.setContext(_state, _network_context);
			handler.setAssembler(filterAssembler);
		} else {
			final AuthenticationStateRegistry proxyStateRegistry = getProxyAuthRegistry(proxyHostPort);
			if (_server_authentication_state != null || proxyStateRegistry != null || assembler != null) {
				if (assembler == null) {
					assembler = new DataSourceAssembler(_state != null ? _state:UserState.createUnextractableState());
				}
				final HttpAssemblerAdapter adapter = new HttpAssemblerAdapter(assembler);
				adapter.setAssembler(assembler);
				assembler.setConnectionState(handler);
				handler.setAssembler(adapter);

				if (proxyStateRegistry != null) {
					handler.addAuthenticator(new AuthenticationInterceptor(adapter, HttpAuthenticationType.PROXY, proxyStateRegistry));
				}

				if (_server_authentication_state != null) {
					handler.addAuthenticator(new AuthenticationInterceptor(adapter, HttpAuthenticationType.SERVER, _server_authentication_state));
				}

				if (_automatic_redirects) {
					handler.addInterceptor(new RedirectInterceptor(adapter));
				}
			}
		}
	}

	/**
	 * A registry exists only when a proxy is used and the network context supplied a proxy
	 * authentication factory.
	 */
	private AuthenticationStateRegistry getProxyAuthRegistry(final String proxyHostPort) {
		if (proxyHostPort != null) {
			if (_proxy_authenticator == null) {
				return null;
			} else {
				return _proxy_authenticator.getProxyAuthenticationRegistry(proxyHostPort);
			}
		} else {
			return null;
		}
	}
	
	/**
	 * Listeners are attached only here, so setting a transaction listener later affects only
	 * handlers created afterwards. The new handler goes straight into the in-use list.
	 */
	private ServerConnectionHandler createHandler(final String hostPort, final boolean useSSL, final String proxyHostPort, final DataSourceAssembler assembler) throws ServerAccessDeniedException {
		final ServerConnectionHandler handler;
		if (useSSL) {
			handler = new ServerConnectionHandlerSSL(_runner, _network_context, hostPort, getSSLContext(), proxyHostPort);
		} else {
			handler = new ServerConnectionHandler(_runner, _network_context, hostPort, proxyHostPort);
		}
		handler.setBodyParserPool(_body_parser_pool);

		configureNewHandler(handler, proxyHostPort, assembler);


		if (_debug_show_updates) {
			Debug.log.out("ConnectionHandlerPool.addHandler() - created new handler: " + handler.toString());
		}

		if (_conn_listener != null) {
			handler.addConnectionListener(_conn_listener);
		}
		if (_txn_listener != null) {
			handler.addTransactionListener(_txn_listener);
		}

		// put it into the working pool
		_used_handlers.add(handler);

		return handler;
	}

	public void closeAll() {
		closeAll(false);
	}

	/**
	 * Null entries in the idle list are always removed, while other idle handlers are closed and
	 * kept only when keepHandlers is true. Active handlers are then closed, and finally the SSL
	 * context and certificate state are reset.
	 */
	public void closeAll(final boolean keepHandlers) {
		// close the idle ones
		for (int i = _available_handlers.size() - 1; i >= 0; --i) {
			final ServerConnectionHandler handler = _available_handlers.get(i);
			if (handler != null) {
				if (_debug_show_updates) {
					Debug.log.out(this.getClass().getSimpleName() + ".closeAll() - closing unused handler: " + handler);
				}
				handler.close();
			}
			if (handler == null || keepHandlers == false) {
				// remove it
				_available_handlers.remove(i);
			}
		}

		// close the used ones
		closeActiveHandlers(keepHandlers);

		_ssl_context = null;
		_increment_required = true;
	}

	public void closeActiveHandlers(final boolean keepHandlers) {
		// Empties the in-use list from the end. With keepHandlers, each closed handler moves to
		// the idle list for reuse instead of being dropped.
		for (int i = _used_handlers.size(); i > 0;) {
			final ServerConnectionHandler handler = _used_handlers.remove(--i);
			if (handler == null) {
				continue;
			}
			if (_debug_show_updates) {
				Debug.log.out(this.getClass().getSimpleName() + ".closeAll() - closing handler in use: " + handler);
			}
			handler.close();

			assert _available_handlers.contains(handler) == false;
			if (keepHandlers) {
				// put it in the available list for reuse
				_available_handlers.add(handler);
			}
		}
	}

	/**
	 * Closes only idle handlers for the given target, and always drops null entries.
	 */
	public void closeIdleHandlers(final String hostPort, final boolean keepHandlers) {
		// close the idle ones
		for (int i = _available_handlers.size() - 1; i >= 0; --i) {
			final ServerConnectionHandler handler = _available_handlers.get(i);
			if (handler == null) {
				// remove it
				_available_handlers.remove(i);
			} else {

				// see if it matches the request server
				if (handler.isHostPort(hostPort)) {
					if (_debug_show_updates) {
						Debug.log.out(this.getClass().getSimpleName() + ".closeIdleHandlers() - closing idle handler: " + handler);
					}
					handler.close();
					if (keepHandlers == false) {
						// remove it
						_available_handlers.remove(i);
					}
				}
			}
		}
	}

	/**
	 * Built lazily from the connection preferences and the current key manager factory, which
	 * stays null until the first SSL certificate increment. A failure is logged and returns null
	 * without caching, so the next call tries again.
	 */
	public SSLContext getSSLContext() {
		if (_ssl_context == null) {
			try {
				_ssl_context = SSLContextFactory.createServerSSLContext(_network_context.getSslConnectionPreferences(), _key_manager_factory);
			} catch (Exception e2) {
				Debug.log.out(getClass().getSimpleName() + ".getSSLContext() - unable to create context", e2);
				return null;
			}
		}
		return _ssl_context;
	}

	/**
	 * Replaces the lazily built context until closeAll clears it.
	 */
	public void setSSLContext(SSLContext sslContext) {
		this._ssl_context = sslContext;
	}

	public void setTransactionListener(final TransactionListener listener) {
		this._txn_listener = listener;
	}

	public void setServerAuthenticationRegistry(AuthenticationStateRegistry authenticationState) {
		_server_authentication_state = authenticationState;
	}

	public void resetAuthenticationState() {
		if (_server_authentication_state != null) {
			_server_authentication_state.reset();
		}

		if (_proxy_authenticator != null) {
			_proxy_authenticator.reset();
		}
	}

	/**
	 * Read only when a handler is created, so handlers that already exist keep their interceptor
	 * set.
	 */
	public void setDynamicRedirectSupport(final boolean enabled) {
		_automatic_redirects = enabled;
	}

	public NetworkContext getNetworkContext() {
		return _network_context;
	}

	public IOChannelRunner getRunner() {
		return _runner;
	}

	/**
	 * True until the first SSL request and again after each closeAll; it gates
	 * incrementClientCertificate.
	 */
	private boolean _increment_required = true;
	private final IOChannelRunner _runner;
	private final NetworkContext _network_context;
	private final UserState _state;
	private SSLContext _ssl_context = null;
	private ConnectionListener _conn_listener;
	private TransactionListener _txn_listener;
	/**
	 * Idle handlers that can be reused. Each handler sits in at most one of the two lists, as the
	 * asserts check.
	 */
	private final ArrayList<ServerConnectionHandler> _available_handlers = new ArrayList<ServerConnectionHandler>(10);
	/**
	 * Handlers currently handed out to callers, counted against the per-host limit.
	 */
	private final ArrayList<ServerConnectionHandler> _used_handlers = new ArrayList<ServerConnectionHandler>(10);
	private final BodyParserPool _body_parser_pool; 
	private KeyManagerFactory _key_manager_factory = null;
	private AuthenticationStateRegistry _server_authentication_state = null;
	/**
	 * Read once per pool, at construction.
	 */
	private final boolean _use_datasources = SystemProperties.getInstance().getVirtualUserRunWithDatasources();
	private final ProxyAuthenticationStateFactory _proxy_authenticator;
	private boolean _automatic_redirects = false;

	/**
	 * Public mutable switches read when the class loads, which enable the pool's debug log lines.
	 */
	public static boolean _debug_show_updates = DebugProperties.getDebugState("ConnectionHandlerPool.show_updates");
	public static boolean _debug_proxy = DebugProperties.getDebugState("ConnectionHandlerPool.proxy");
}
