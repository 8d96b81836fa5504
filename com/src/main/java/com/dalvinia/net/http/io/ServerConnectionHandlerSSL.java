/*
 * Carries HTTP requests to a secure server, directly or through a proxy, and holds the secure
 * handshake back until a proxy tunnel is open. When proxied, the first request sent is parked in
 * _delayed_txn and a plain CONNECT for the destination host:port is sent in its place.
 * Connection-listener and transaction-listener dispatching stay switched off during that exchange.
 * When responseCompleted sees a 200 answer, it installs the SSL context on the channel, restores
 * the parked request and sends it through the tunnel. On a non-200 answer it closes with an error
 * against that request. Closing resets the state through clearSslState, so each reconnect through
 * a proxy repeats the CONNECT step.
 */
package com.dalvinia.net.http.io;

import com.aldelix.trainer.recorder.HttpTypeClassifier;
import com.aldelix.util.BaseLogger;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.NetworkError;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpRequestMethod;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpVersion;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.auth.AuthenticationInterceptor;
import com.dalvinia.net.http.auth.HttpAuthenticationType;
import com.dalvinia.net.http.parsing.HostHeaderParser;
import com.dalvinia.net.http.parsing.HttpAssembler;
import com.dalvinia.net.io.BaseChannelHandler;
import com.dalvinia.net.io.BaseChannelHandlerSSL;
import com.dalvinia.net.io.IOChannelRunner;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.AbstractDataSource;
import com.dalvinia.trainer.playback.datasource2.AuthenticationDataSource;
import com.dalvinia.trainer.playback.datasource2.ConcatenatingDataSource;
import com.dalvinia.trainer.playback.datasource2.ConstantDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.trainer.playback.datasource2.HttpAssemblerAdapter;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;
import com.dalvinia.trainer.playback.datasource2.url.UrlDataSource;

import java.io.PrintWriter;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

public class ServerConnectionHandlerSSL extends ServerConnectionHandler
{

	public ServerConnectionHandlerSSL(IOChannelRunner channel_runner,
			NetworkContext network_context,
			String dest_host_port,
			SSLContext ssl_context,
			String proxy_host_port)
	{
		super(channel_runner, network_context, dest_host_port, proxy_host_port);
		_ssl_context = ssl_context;
		
		// For a proxied connection the SSL channel handler is told the real destination host and
		// port, not only the proxy it connects to.
		if (isProxied())
		{
			if (_debug_progress) Debug.log.out("ServerConnectionHandlerSSL.ServerConnectionHandlerSSL() - creating a proxied ServerConnectionHandlerSSL to "
					+ dest_host_port + " via proxy " + proxy_host_port);
			((BaseChannelHandlerSSL) _channel_handler).setDestination(HostHeaderParser.getHost(dest_host_port), HostHeaderParser.getPort(dest_host_port, true));
		}
		
		// Set after the super constructor, so a CONNECT is pending from the start only when a
		// proxy is in use.
		_need_intercept_proxy_connect = isProxied();
	}
	
	@Override
	protected BaseChannelHandler createChannelHandler(IOChannelRunner channel_runner, String dest_host_port)
	{
		String dest_host = HostHeaderParser.getHost(dest_host_port);
		int dest_port = HostHeaderParser.getPort(dest_host_port, true);
		return new BaseChannelHandlerSSL(channel_runner, dest_host, dest_port, _network_context, new BaseChannelHandlerOwnerSSLImpl());
	}
	
	class BaseChannelHandlerOwnerSSLImpl extends BaseChannelHandlerOwnerImpl
	{
		@Override
		public void channelInitiated(SocketChannel channel, String channel_key, int ops_state)
		{
			if (_debug_progress) Debug.log.out("ServerConnectionHandlerSSL.channelInitiated() " + _channel_handler + " - initiated the channel");
			super.channelInitiated(channel, channel_key, ops_state);
			
			// While a CONNECT is pending, connection listeners are kept from seeing events until
			// the tunnel is up; responseCompleted or disableTransparentProxyConnections turns
			// dispatching back on.
			if (_need_intercept_proxy_connect)
			{
				_conn_listener_manger.setDispatchingEnabled(false);
			}
			else
			{
				// Without a proxy, the handshake can be set up as soon as the channel exists, if a
				// context was supplied.
				if (_ssl_context != null) ((BaseChannelHandlerSSL) _channel_handler).setSSLContext(_ssl_context, true);
			}
		}

		@Override
		public void channelClosed(Throwable error)
		{
			super.channelClosed(error);
			// A closed channel resets CONNECT interception and may drop the SSL context, as
			// close() does.
			clearSslState();
		}
	}
	
	@Override
	protected HttpAssembler<? super HttpRequest> createDefaultAssembler()
	{
		// During the CONNECT phase the default assembler is built on an unextractable user state
		// rather than the inherited default.
		if (_need_intercept_proxy_connect)
		{
			return new HttpAssemblerAdapter(new DataSourceAssembler(UserState.createUnextractableState()));
		}
		else
		{
			return super.createDefaultAssembler();
		}
	}
	
	@Override
	public void sendRequest(HttpTransaction txn)
	{
		// A request that has to be queued behind another does not trigger a CONNECT; only a
		// request sent straight away while interception is pending does.
		boolean queuing_request = mustQueueNextRequest();
		if (_need_intercept_proxy_connect && !queuing_request)
		{
			// The real request is parked and the CONNECT takes its place in the send below; it is
			// sent later from responseCompleted.
			delayTransaction(txn);
			HttpTransaction connect_txn = createConnect();
			if (_debug_progress) Debug.log.out("ServerConnectionHandler.sendRequest() " + _channel_handler + " initiating CONNECT and queueing request: " + txn.getRequest().getRequestLine());	
			txn = connect_txn;
			// The SSL context has to survive a close from here on, because the tunnel still needs
			// it after the CONNECT.
			_need_ssl_context_after_close = true;
		}
		else
		{
			// Outside the CONNECT path the context is kept across a close only while a request is
			// queued.
			_need_ssl_context_after_close = queuing_request;
		}
		super.sendRequest(txn);
	}
	
	private void delayTransaction(HttpTransaction txn)
	{
		// Only one request can wait behind a CONNECT; a second one is reported through
		// assumptionFailed and is not stored.
		if (_delayed_txn != null)
		{
			assumptionFailed("ServerConnectionHandlerSSL.delayTransaction - attempting to delay transaction before sending previously delayed transaction", txn);
			return;
		}
		// Listeners are told the transaction was restarted, and transaction dispatching is paused
		// until restoreDelayedTransaction turns it back on.
		_txn_listener.transactionRestartedForCAN(txn, this);
		_txn_listener_manger.setDispatchingEnabled(false);
		_delayed_txn = txn;
	}
	
	private HttpTransaction createConnect()
	{
		HttpTransaction connect_txn = new HttpTransaction();
		connect_txn.setSecure(false);
		connect_txn.setRequest(genericConnect.getRequest());
		
		String hostport = getHostPort();
		// A missing port defaults to 443, so "example.com" becomes "example.com:443", while
		// "example.com:8443" is left as it is.
		if (hostport.indexOf(':') < 0) hostport += ":443";
		
		RequestDataSource req_source = genericConnect.getRequestDataSource();
		// Both the URL host address and the whole start line of the shared CONNECT template are
		// replaced with sources built on the actual host:port.
		DataSourceReplacementContext<Http> replacement_context = new DataSourceReplacementContext<Http>(DataSourceReplacementConflictHandler.REPLACE_ALL);
		DataSourceInitializer initializer = DataSourceInitializer.createAutomaticContext();
		
			FixedValueSource<Http> hostport_source = new FixedValueSource<Http>(initializer, hostport);
			
			replacement_context.substitueReplacement(((UrlDataSource) req_source.getUrlSource()).getHostAddressSource(), hostport_source);
			
			// The start line becomes prefix, host:port and suffix, where the prefix and suffix are
			// the constants made in the static block.
			ConcatenatingDataSource<Http> startline_source = new ConcatenatingDataSource<Http>(initializer, CONNECT_REQUESTLINE_PREFIX, hostport_source, CONNECT_REQUESTLINE_SUFFIX); 
			replacement_context.substitueReplacement(req_source.getStartLineSource(), startline_source);
		
		connect_txn.setRequestDataSource((RequestDataSource) req_source.replaceReferences(replacement_context));
		
		return connect_txn; 
	}
	
	@Override
	public void close()
	{
		super.close();
		clearSslState();
	}

	@Override
	public void close(com.aldelix.util.Error error)
	{
		super.close(error);
		clearSslState();
	}
	
	void clearSslState()
	{
		// Resetting to isProxied() means the next connection through a proxy again goes through
		// CONNECT before securing.
		_need_intercept_proxy_connect = isProxied();
		// The context is kept only when sendRequest marked it as needed after a close.
		if (!_need_ssl_context_after_close) _ssl_context = null;
	}
	
	public void disableTransparentProxyConnections()
	{
		_need_intercept_proxy_connect = false;
		// Connection dispatching is turned back on here, because no CONNECT response will do it.
		_conn_listener_manger.setDispatchingEnabled(true);
	}

	@Override
	protected void responseCompleted()
	{
		if (_need_intercept_proxy_connect)
		{
			// If the proxy authenticator has the CONNECT reissued, this response is not the final
			// answer, so the method waits for the next one.
			if (_proxy_authenticator != null && checkReissueRequest(_proxy_authenticator)) return;
			
			
			// The CONNECT answer is only peeked at, so the base completion below can still consume
			// it on the success path.
			HttpResponse connect_response = _parser.peekResponse();
			_conn_listener_manger.setDispatchingEnabled(true);
			
			if (HttpTypeClassifier.getResponseType(connect_response) == 200)
			{
				// The CONNECT response is cloned into the intercepted list, which stays off the
				// field while the delayed request is sent and is stored again afterwards.
				List<HttpResponse> intercepted_responses = _intercepted_responses;
				if (intercepted_responses == null) intercepted_responses = new ArrayList<HttpResponse>(2);
				intercepted_responses.add(HttpResponseFactory.cloneResponse(connect_response));
				super.responseCompleted();
				
				HttpTransaction delayed_txn = restoreDelayedTransaction();
				_conn_listener.connectionOpened(this);
				
				if (_debug_progress) Debug.log.out("ServerConnectionHandlerSSL.responseCompleted() " + _channel_handler + " - ready to secure the channel.");
				((BaseChannelHandlerSSL) _channel_handler).setSSLContext(_ssl_context, true);
				// Must be cleared before the delayed request is sent, or sendRequest would park it
				// again and issue another CONNECT.
				_need_intercept_proxy_connect = false;
				_intercepted_responses = null;
				
				sendRequest(delayed_txn);
				_intercepted_responses = intercepted_responses;
			}
			else
			{
				// The parked request becomes current, so the close error below is tied to it
				// rather than to the CONNECT.
				_current_txn = restoreDelayedTransaction();
				close(new NetworkError(TextFactory.getText("NetworkError.ssl_proxy_connect_error", (Object[]) new String[] { connect_response.getStatusLine().toString() }), null));
			}
		}
		else
		{
			super.responseCompleted();
		}
	}
	
	@Override
	protected boolean shouldCloseAfterReceiving(HttpResponse response)
	{
		// A 200 on a channel not yet secured is the CONNECT answer, and the connection must stay
		// open for the tunnel.
		if (isSecured() || HttpTypeClassifier.getResponseType(response) != 200)
		{
			return super.shouldCloseAfterReceiving(response);
		}
		return false;
	}
	
	private HttpTransaction restoreDelayedTransaction()
	{
		if (_delayed_txn == null)
		{
			assumptionFailed("ServerConnectionHandlerSSL.restoreDelayedTransaction() should have completed proxy connect, but no delayed transaction was found", _current_txn);
			return null;
		}
		// The assembler is restarted on the parked request so it is built as a new message on this
		// connection.
		HttpAssembler assembler = getAssembler();
		HttpTransaction restored_txn = _delayed_txn;
		_delayed_txn = null;
		if (assembler instanceof HttpAssemblerAdapter)
		{
			((HttpAssemblerAdapter) assembler).startMessage(restored_txn.getRequest(), restored_txn);
		}
		else
		{
			assembler.setMessage(restored_txn.getRequest(), restored_txn);
		}
		// Undoes the pause set in delayTransaction.
		_txn_listener_manger.setDispatchingEnabled(true);
		return restored_txn;
	}
	
	@Override
	public AuthenticationInterceptor getAuthenticator(HttpAuthenticationType type)
	{
		// The proxy authenticator is held here and not in the base class, so responseCompleted can
		// check it for CONNECT reissues.
		if (type == HttpAuthenticationType.PROXY)
		{
			return _proxy_authenticator;
		}
		return super.getAuthenticator(type);
	}

	@Override
	public void addAuthenticator(AuthenticationInterceptor authenticator)
	{
		if (authenticator.getType() == HttpAuthenticationType.PROXY)
		{
			// Only one proxy authenticator may be added; a second one raises
			// IllegalStateException.
			if (_proxy_authenticator != null) throw new IllegalStateException("proxy authentication already initialized");
			_proxy_authenticator = authenticator;
		}
		else
		{
			super.addAuthenticator(authenticator);
		}
	}
	
	@Override
	protected void handleConnectionTerminated(com.aldelix.util.Error error)
	{
		super.handleConnectionTerminated(error);
		// If the connection ends while a request is still parked behind CONNECT, the base handling
		// runs again with that request as current and listeners re-enabled, so it is ended too.
		if (_delayed_txn != null)
		{
			_current_txn = restoreDelayedTransaction();
			_conn_listener_manger.setDispatchingEnabled(true);
			super.handleConnectionTerminated(error);
		}
	}

	public void setSSLContext(SSLContext context)
	{
		// Passing the current context again does nothing, and changing it on a secured channel
		// throws.
		if (context == _ssl_context) return;
		if (isSecured())
		{
			throw new IllegalStateException("Can not change SSL context on open connection");
		}
		// While a CONNECT is pending, the context is only stored; responseCompleted applies it
		// once the tunnel is open.
		if (!_need_intercept_proxy_connect) ((BaseChannelHandlerSSL) _channel_handler).setSSLContext(context, true);
		_ssl_context = context;
	}
	
	@Override
	public boolean isSecured()
	{
		return ((BaseChannelHandlerSSL) _channel_handler).isSecured();
	}
	
	@Override
	protected void dumpFlags(PrintWriter out)
	{
		super.dumpFlags(out);
		out.print(" - SSL: ");
		// An uppercase letter marks a set flag: C for CONNECT pending, R for keeping the context
		// after close.
		out.print(_need_intercept_proxy_connect ? 'C' : 'c');
		out.print(_need_ssl_context_after_close ? 'R' : 'r');
	}
	
	@Override
	protected void dumpTransactions(PrintWriter out, int indent_level)
	{
		super.dumpTransactions(out, indent_level);
		dumpTransaction(out, indent_level, "Delayed txn", _delayed_txn);
	}
	
	@Override
	protected void dumpFields(PrintWriter out, int indent_level)
	{
		super.dumpFields(out, indent_level);
		BaseLogger.tabOut(indent_level, out);
		out.print("SSL Context: ");
		out.println(_ssl_context);
	}

	/**
	 * Used for the handshake; may be null, in which case the direct path never installs one.
	 */
	SSLContext _ssl_context = null;
	boolean _need_intercept_proxy_connect;
	/**
	 * The request parked behind a CONNECT; at most one at a time.
	 */
	private HttpTransaction _delayed_txn = null;
    private AuthenticationInterceptor _proxy_authenticator = null;
    private boolean _need_ssl_context_after_close = true;
	private static final HttpTransaction genericConnect;
	private static final ConstantDataSource<Http> CONNECT_REQUESTLINE_PREFIX;
	private static final ConstantDataSource<Http> CONNECT_REQUESTLINE_SUFFIX;
	/**
	 * Builds the CONNECT template once with a "host:port" placeholder and puts a
	 * proxy-authentication source before its headers; createConnect substitutes the actual
	 * destination for each connection.
	 */
	static
	{
		genericConnect = new HttpTransaction();
		genericConnect.setSecure(false);
		genericConnect.setRequest(HttpRequestFactory.createConnect("host:port"));
		RequestDataSource genericConnectRequestDataSource = genericConnect.getRequestDataSource();
		RequestDataSource req_source = genericConnectRequestDataSource;
		DataSource initial_header_source = req_source.getHeaderSource();
		DataSourceInitializer initializer = DataSourceInitializer.createAutomaticContext();
		DataSource<Http> new_header_source = new ConcatenatingDataSource<Http>(initializer, 
				new AuthenticationDataSource(initializer, HttpAuthenticationType.PROXY),
				initial_header_source);
		req_source = (RequestDataSource) AbstractDataSource.replaceReference(genericConnectRequestDataSource, initial_header_source, new_header_source);
		genericConnect.setRequestDataSource(req_source);
		CONNECT_REQUESTLINE_PREFIX = new FixedValueSource<Http>(initializer, HttpRequestMethod.CONNECT.getName() + ' ');
		CONNECT_REQUESTLINE_SUFFIX = new FixedValueSource<Http>(initializer, ' ' + HttpVersion.V11.getName()  + "\r\n");
	}
}
