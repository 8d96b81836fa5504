/*
 * Decides whether traffic may go to a host: a host whose resolved addresses are all loopback,
 * site-local or link-local is allowed, a host with a public address is denied, and a host under a
 * configured domain-ownership key is allowed until an HTTP check of the key's verify address marks
 * it invalid. A concurrent map from lowercase hostname to ServerPermissionState is filled by
 * getState, which derives sub-domain keys from the nearest configured parent domain. Each
 * ValidatedPublicServerState owns one PublicServerState per public endpoint; each sends a
 * verification GET and reports VALID, INVALID or INCONCLUSIVE upward. IoScheduler runs these
 * checks on a SchedulableIORunner, and holdRequests/releaseHeldRequests merge wakeup requests made
 * while states are being registered.
 */
package com.dalvinia.net.http.io;

import com.aldelix.net.ssl.ClientCertificateManager;
import com.aldelix.param.OutOfDataError;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.ConnectionEndPoint;
import com.dalvinia.net.DirectConnectionEndPoint;
import com.dalvinia.net.DomainOwnershipConfiguration;
import com.dalvinia.net.DomainOwnershipKey;
import com.dalvinia.net.ProxyConnectionEndPoint;
import com.dalvinia.net.hostname.HostnameResolver;
import com.dalvinia.net.http.Header;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.parsing.HostHeaderParser;
import com.dalvinia.trainer.playback.SSLContextFactory;
import com.dalvinia.trainer.playback.SchedulableIORunner;
import com.dalvinia.trainer.playback.ScheduledWakeupTarget;
import com.dalvinia.util.Duration;
import com.dalvinia.util.threads.ThreadGroupController;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLContext;

/**
 * Validates permission to post the recorded traffic to "public" servers. Public servers are servers which have
 * non-local IP Addresses.
 * A public server is only permitted once its domain ownership key has been verified. Sub-domains of a configured
 * domain are validated with a key derived from the parent domain's key.
 */
@Deprecated
public class PublicServerOwnershipValidator {
	
	/**
	 * Seeds one validated state per configured key, using the default port for the key's SSL
	 * setting. Scheduler requests are held for the whole loop, so every refreshNow triggered by
	 * newly found public addresses collapses into one wakeup at the final release.
	 */
	public PublicServerOwnershipValidator(ThreadGroupController thread_group_controller, DomainOwnershipConfiguration domain_ownership_cfg, NetworkContext context) {
		_network_context = context;
		_scheduler = new IoScheduler(thread_group_controller);
		_scheduler.holdRequests();
		for(DomainOwnershipKey domain_key : domain_ownership_cfg.getDomainOwnershipKeys()) {
			String hostname = domain_key.getDomainName().toLowerCase();
			try {
				// Only logged: the validated override of addPublicAddress does not throw and no
				// proxy is passed, so denial is not expected here.
				addWithEstimatedEndpoints(new ValidatedPublicServerState(hostname, domain_key), HttpConstants.getDefaultPort(domain_key.isSSLRequired()), null);
			} catch (ServerAccessDeniedException e) {
				Debug.log.out("PublicServerOwnershipValidator.<init> - should not have received access denied while initializing access rules", e);
			}
		}
		_scheduler.releaseHeldRequests();
	}

	/**
	 * Resolves the host's direct endpoints and, when a proxy host:port is given, adds the proxy's
	 * endpoints as proxied ones and makes the proxy's state a prerequisite. Holding scheduler
	 * requests merges the refreshes from each new endpoint into one.
	 */
	private void addWithEstimatedEndpoints(ServerPermissionState state, int default_port, String proxy_support)
			throws ServerAccessDeniedException {
		_scheduler.holdRequests();
		try {
			state.initDirectEndPoints(default_port);
			if(proxy_support != null)
				state.addProxyEndPoints(getState(null, proxy_support, false));
		}
		finally {
			// Runs in finally so a state that threw access denied is still stored with its FALSE
			// flag, and later getState calls then fail fast in checkValid. putIfAbsent keeps any
			// state already stored under this hostname.
			_server_states.putIfAbsent(state._hostname, state);
			_scheduler.releaseHeldRequests();
		}
	}

	/**
	 * Lowercasing matches the constructor's lowercased keys. An existing state is only re-checked;
	 * a new one is created as a validated state when a parent domain has a key, otherwise as a
	 * plain state.
	 */
	ServerPermissionState getState(String proxy_hostport, String host_explicit_port, boolean ssl_required) throws ServerAccessDeniedException {
		String host_hostname = HostHeaderParser.getHost(host_explicit_port).toLowerCase();
		int default_port = HostHeaderParser.getPort(host_explicit_port, ssl_required);
		ServerPermissionState state = _server_states.get(host_hostname);
		if(state != null) {
			// Throws if this host or any prerequisite, such as the proxy it is reached through,
			// has been marked invalid; an undecided state passes.
			state.checkValid();
			return state;
		}
		// Starting at -1 makes the first search begin at index 0. For "api.shop.com" the loop
		// tries "shop.com" and then "com", so the nearest configured parent wins.
		int i = -1;
		while((i = host_hostname.indexOf('.', i + 1)) >= 0) {
			ServerPermissionState parent_state = _server_states.get(host_hostname.substring(i + 1));
			if(!(parent_state instanceof ValidatedPublicServerState))
				continue;
			DomainOwnershipKey parent_key = ((ValidatedPublicServerState)parent_state).getValidationKey();
			// The child gets its own key from the parent's createSubDomainKey and is stored under
			// the full hostname, so later lookups hit it directly.
			ValidatedPublicServerState new_state = new ValidatedPublicServerState(host_hostname, parent_key.createSubDomainKey(host_hostname));
			addWithEstimatedEndpoints(new_state, default_port, proxy_hostport);
			return new_state;
		}
		// With no configured parent, a plain state throws as soon as a public address is found
		// during resolution below, so the caller is refused on first lookup.
		ServerPermissionState new_state = new ServerPermissionState(host_hostname);
		addWithEstimatedEndpoints(new_state, default_port, proxy_hostport);
		return new_state;
	}
	
	/**
	 * Gives "host:port" only for a direct endpoint with an InetSocketAddress; otherwise the bare
	 * hostname is returned and getState derives the port from ssl_required.
	 */
	private static String estimateHostPort(ConnectionEndPoint end_point) {
		String hostname = end_point.getHostname();
		if(end_point instanceof DirectConnectionEndPoint) {
			SocketAddress address = ((DirectConnectionEndPoint)end_point).getSocketAddress();
			if(address instanceof InetSocketAddress)
				return hostname + ":" + ((InetSocketAddress)address).getPort();
		}
		return hostname;
	}
	
	/**
	 * For a proxied endpoint the proxy's own host:port is passed along, so a new state also picks
	 * up the proxy's endpoints.
	 */
	ServerPermissionState getState(ConnectionEndPoint end_point, boolean ssl_required) throws ServerAccessDeniedException {
		String proxy_hostport = null;
		if(end_point instanceof ProxyConnectionEndPoint) {
			proxy_hostport = estimateHostPort(((ProxyConnectionEndPoint)end_point).getProxyEndPoint());
		}
		return getState(proxy_hostport, estimateHostPort(end_point), ssl_required);
	}
	
	/**
	 * getState throws on denial; the endpoint actually used is then recorded, which can itself
	 * deny the host or start a new validation if its address is public.
	 */
	public void checkServerConnectionPrivilege(ServerConnectionHandler connection) throws ServerAccessDeniedException {
		ServerPermissionState state = getState(connection.getProxyHostPort(), connection.getHostPort(), connection instanceof ServerConnectionHandlerSSL);
		ConnectionEndPoint end_point = connection.getEndPoint();
		if(end_point != null)
			state.addEndPoint(end_point);
	}
	
	/**
	 * A proxy lookup failure is logged and the check continues with a null proxy, as for a direct
	 * connection.
	 */
	public void checkServerConnectionPrivilege(String host_explicit_port, boolean ssl_required, String url) throws ServerAccessDeniedException {
		String proxy_hostport = null;
		try {
			proxy_hostport = _network_context.getProxyCalculator().getProxyAddressAndPort(host_explicit_port, url);
		}
		catch (Exception e) {
			Debug.log.out("PublicServerOwnershipValidator - unable to resolve proxy for url " + url, e);
		}
		getState(proxy_hostport, host_explicit_port, ssl_required);
	}
	
	/**
	 * Builds the handler for a verification request, resolving through the endpoint's own direct
	 * resolver and keeping the shared proxy calculator. Every handler uses the scheduler's runner,
	 * the same one that runs wakeup.
	 */
	ServerConnectionHandler createHandler(ConnectionEndPoint end_point, boolean ssl_required) throws Exception {
		HostnameResolver direct_access_resolver = end_point.createDirectResolver();
		NetworkContext network_context = new NetworkContext(_network_context.getProxyCalculator(), null, direct_access_resolver); 
		network_context.setSocketTimeout(SOCKET_TIMEOUT);
		network_context.setContentSaveDelegate(NetworkContext.RECORDING_SAVE_DELEGATE);
		String proxy_host_port = getProxyHostPort(end_point);
		String host_explicit_port = getHostPortString(end_point, ssl_required);
		if(ssl_required)
			return new ServerConnectionHandlerSSL(_scheduler.getRunner(), network_context, host_explicit_port, getSSLContext(), proxy_host_port);
		return new ServerConnectionHandler(_scheduler.getRunner(), network_context, host_explicit_port, proxy_host_port);
	}
	
	/**
	 * Null for anything that is not a proxied endpoint; the proxy's host:port falls back to the
	 * non-SSL default.
	 */
	private static String getProxyHostPort(ConnectionEndPoint end_point) {
		if(!(end_point instanceof ProxyConnectionEndPoint))
			return null;
		return getHostPortString(((ProxyConnectionEndPoint)end_point).getProxyEndPoint(), false);
	}
	
	/**
	 * Uses the socket's port when known; otherwise makeHostPortExplicit adds the default port for
	 * ssl_required.
	 */
	private static String getHostPortString(ConnectionEndPoint end_point, boolean ssl_required) {
		if(end_point instanceof DirectConnectionEndPoint) {
			SocketAddress address = ((DirectConnectionEndPoint)end_point).getSocketAddress();
			if(address instanceof InetSocketAddress)
				return getHostPortString(end_point, ((InetSocketAddress)address).getPort());
		}
		return HttpConstants.makeHostPortExplicit(end_point.getHostname(), ssl_required);
	}

	/**
	 * Created on first use and then shared by every SSL handler; synchronized so concurrent
	 * callers get the same context. The client certificate is picked only at that first creation.
	 */
	private synchronized SSLContext getSSLContext() throws IOException, GeneralSecurityException, OutOfDataError {
		if(_ssl_context == null) {
			_ssl_context = SSLContextFactory.createServerSSLContext(_network_context.getSslConnectionPreferences(), ClientCertificateManager.getInstance().getNextClientCertificate(null));
		}
		return _ssl_context;
	}

	private static String getHostPortString(ConnectionEndPoint end_point, int default_port) {
		return end_point.getHostname() + ":" + default_port;
	}

	static boolean isPublicAddress(InetAddress address) {
		return  !address.isLoopbackAddress() &&
				!address.isSiteLocalAddress() &&
				!address.isLinkLocalAddress();
	}
	
  /** States of servers we're in the process of validating. */
	final ConcurrentMap<String, ServerPermissionState> _server_states = new ConcurrentHashMap<String, ServerPermissionState>();

	/** How we can get network connections */
	final NetworkContext _network_context;
	
	/**
	 * Guarded by the lock on getSSLContext.
	 */
	private SSLContext _ssl_context;
	final IoScheduler _scheduler;
	/**
	 * Applied to each verification connection.
	 */
	private static final Duration SOCKET_TIMEOUT = new Duration(1, Duration.Unit.MINUTES); 
	
  /**
   * Read once when the class loads; enables the progress logging throughout.
   */
  public static boolean DEBUG_PROGRESS = DebugProperties.getDebugState("PublicServerOwnershipValidator.progress");

	/** Permission state and known endpoints of a single host */
	class ServerPermissionState {
		/**
		 * Starts undecided with link-local naming assumed until resolution shows otherwise.
		 */
		ServerPermissionState(String hostname) {
			_hostname = hostname;
		}
		
		/**
		 * Each resolved address becomes a direct endpoint on default_port. A public address clears
		 * the link-local flag and goes to addPublicAddress, which denies a plain state by
		 * throwing; the finally keeps the endpoints collected before any throw.
		 */
		protected void initDirectEndPoints(int default_port) throws ServerAccessDeniedException {
			try {
				InetAddress[] addresses = _network_context.getHostnameResolver().getAddresses(_hostname);
				List<ConnectionEndPoint> new_end_points = new ArrayList<ConnectionEndPoint>(addresses.length);
				try {
					for(InetAddress address : addresses) {
						DirectConnectionEndPoint end_point = new DirectConnectionEndPoint(_hostname, new InetSocketAddress(address, default_port));
						if(PublicServerOwnershipValidator.isPublicAddress(address)) {
							_link_local_name = false;
							addPublicAddress(end_point);
						}
						new_end_points.add(end_point);
					}
				}
				finally {
					_endpoints.addAll(new_end_points);
				}
			}
			catch (UnknownHostException e) {
				// An unresolvable name counts as local only if it has no dot: "intranet" stays
				// link-local, "shop.example" does not.
				_link_local_name = (_hostname.indexOf('.') < 0);
			}
		}

		/**
		 * Only FALSE denies; null (still being checked) and TRUE both pass. Recurses into
		 * prerequisites so a denied proxy also denies hosts reached through it.
		 */
		public void checkValid() throws ServerAccessDeniedException {
			if(Boolean.FALSE.equals(_valid.get()))
				throw new ServerAccessDeniedException(_hostname);
			for(ServerPermissionState pre_req_state : _prerequisite_checks)
				pre_req_state.checkValid();
		}
		
		/**
		 * FALSE is permanent, since attemptCompleted only sets TRUE from null. It always throws,
		 * naming the endpoint when one is given.
		 */
		protected final void invalidate(ConnectionEndPoint end_point) throws ServerAccessDeniedException {
			_valid.set(Boolean.FALSE);
			if(end_point != null)
				throw new ServerAccessDeniedException(end_point);
			throw new ServerAccessDeniedException(_hostname);
		}
		
		/**
		 * Base rule: any public address denies a host that has no ownership key.
		 */
		protected void addPublicAddress(ConnectionEndPoint end_point) throws ServerAccessDeniedException {
			invalidate(end_point);
		}

		/**
		 * Proxied endpoints are treated as public unless the target name is still considered
		 * link-local, and the proxy becomes a prerequisite for this host.
		 */
		public void addProxyEndPoints(ServerPermissionState proxy_state) throws ServerAccessDeniedException {
			for(ConnectionEndPoint end_point : proxy_state.getValidEndpoints())
				registerEndPoint(new ProxyConnectionEndPoint(_hostname, end_point), !_link_local_name);
			addPreRequisite(proxy_state);
		}
		
		/**
		 * Duplicates return false without a new check. The public check comes before add, so an
		 * endpoint that gets denied is never stored.
		 */
		private boolean registerEndPoint(ConnectionEndPoint end_point, boolean public_address) throws ServerAccessDeniedException {
			if(DEBUG_PROGRESS)
				Debug.log.out("PublicServerOwnershipValidator - registering endpoint: " + end_point);
			if(_endpoints.contains(end_point))
				return false;
			if(public_address)
				addPublicAddress(end_point);
			return _endpoints.add(end_point);
		}

		/** Add an endpoint that we've talked to */
		public void addEndPoint(ConnectionEndPoint end_point) throws ServerAccessDeniedException {
			if(end_point instanceof ProxyConnectionEndPoint) {
				if(!registerEndPoint(end_point, !_link_local_name))
					return;
				ConnectionEndPoint proxy_end_point = ((ProxyConnectionEndPoint)end_point).getProxyEndPoint();
				ServerPermissionState proxy_state = getState(proxy_end_point, false);
				proxy_state.addEndPoint(proxy_end_point);
				addPreRequisite(proxy_state);
				return;
			}
			else if(end_point instanceof DirectConnectionEndPoint) {
				SocketAddress address = ((DirectConnectionEndPoint)end_point).getSocketAddress();
				if(address instanceof InetSocketAddress) {
					InetAddress ip_address = ((InetSocketAddress)address).getAddress();
					if(ip_address != null) {
						registerEndPoint(end_point, PublicServerOwnershipValidator.isPublicAddress(ip_address));
						return;
					}
				}
			}
			if(DEBUG_PROGRESS)
				Debug.log.out("PublicServerOwnershipValidator - unexpected endpoint: " + end_point);
		}
		
		/**
		 * Returns the live set; iteration over a CopyOnWriteArraySet sees a snapshot, so
		 * concurrent adds do not disturb callers.
		 */
		public Set<ConnectionEndPoint> getValidEndpoints() {
			return _endpoints;
		}
		
		/** Add a server state that must be valid before making any requests */
		public final void addPreRequisite(ServerPermissionState state) {
			_prerequisite_checks.add(state);
		}

		private final Set<ConnectionEndPoint> _endpoints = new CopyOnWriteArraySet<ConnectionEndPoint>();
		private final Set<ServerPermissionState> _prerequisite_checks = new CopyOnWriteArraySet<ServerPermissionState>();
		/**
		 * null means undecided, TRUE verified, FALSE denied.
		 */
		protected final AtomicReference<Boolean> _valid = new AtomicReference<Boolean>();
		protected final String _hostname;
		/**
		 * Volatile because it is written during resolution and read when endpoints are added
		 * later.
		 */
		private volatile boolean _link_local_name = true;
	}
	
	/** In charge of periodically verifying the domain ownership key for a server */
	class ValidatedPublicServerState extends ServerPermissionState {
		ValidatedPublicServerState(String hostname, DomainOwnershipKey validation_key) {
			super(hostname);
			_validation_key = validation_key;
		}
		
		/**
		 * Used by getState to derive keys for sub-domains.
		 */
		public DomainOwnershipKey getValidationKey() {
			return _validation_key;
		}
		
		/**
		 * Verification always targets the default port for the key's SSL setting, so an endpoint
		 * on another port is rewritten to the same address on that port. The same object is
		 * returned when no rewrite is needed, which lets the caller compare by identity.
		 */
		private ConnectionEndPoint toTestPoint(ConnectionEndPoint end_point) {
			if(end_point instanceof DirectConnectionEndPoint) {
				DirectConnectionEndPoint direct_end_point = (DirectConnectionEndPoint)end_point;
				SocketAddress address = direct_end_point.getSocketAddress();
				if(address instanceof InetSocketAddress) {
					InetSocketAddress inet_address = (InetSocketAddress)address;
					int expected_port = HttpConstants.getDefaultPort(_validation_key.isSSLRequired());
					if(inet_address.getPort() != expected_port) {
						return new DirectConnectionEndPoint(direct_end_point.getHostname(), new InetSocketAddress(inet_address.getAddress(), expected_port));
					}
				}
			}
			return end_point;
		}

		@Override
		protected void addPublicAddress(ConnectionEndPoint end_point) {
			if(_state_map.containsKey(end_point))
				return;
		  ConnectionEndPoint scan_end_point = toTestPoint(end_point);
		  if(scan_end_point != end_point) {
	      PublicServerState state = _state_map.get(scan_end_point);
	      if(state != null) {
	        _state_map.putIfAbsent(end_point, state);
	        return;
	      }
		  }
			PublicServerState new_state = new PublicServerState(this, scan_end_point);
			PublicServerState old_state = _state_map.putIfAbsent(scan_end_point, new_state);
			// Only a newly created state asks for an immediate wakeup; if another thread inserted
			// first, its state is reused.
			if(old_state == null)
				_scheduler.refreshNow();
			else
				new_state = old_state;
			if(scan_end_point != end_point)
			  _state_map.putIfAbsent(end_point, new_state);
		}

		/**
		 * Runs only while undecided and after every endpoint has had an attempt. In map order the
		 * first non-inconclusive result decides: INVALID sets FALSE, VALID leaves the flag alone.
		 * If every result is INCONCLUSIVE the host is denied.
		 */
		private void reEvaluateInconclusiveValidity() {
			if(_valid.get() != null)
				return;
			if(_state_map.isEmpty())
				return;
			for(PublicServerState state : _state_map.values()) {
				ValidationAttemptResult result = state.getLastAttemptState();
				if(result == null)
					return;
				switch(result) {
				case INVALID:
					_valid.set(Boolean.FALSE);
					// fall through
				case VALID:
					return;
				case INCONCLUSIVE:
					break;
				}
			}
			_valid.set(Boolean.FALSE);
		}
		
		/**
		 * A FALSE result always wins; TRUE is set only if still undecided, so a denial is never
		 * overturned. A null result triggers the inconclusive re-evaluation.
		 */
		public void attemptCompleted(Boolean success) {
			if(success == null)
				reEvaluateInconclusiveValidity();
			else if(Boolean.FALSE.equals(success))
				_valid.set(Boolean.FALSE);
			else {
				assert Boolean.TRUE.equals(success);
				_valid.compareAndSet(null, Boolean.TRUE);
			}
		}
		
		/**
		 * Runs the validation if enough time has passed since last request, and returns the amount of time to wait
		 * before checking again.
		 */
		public long runScheduledValidationAndGetTimeToNextAttempt() {
			// Returns the smallest wait of any endpoint, at most one polling period. A failure to
			// create a handler is logged and retried after FAILED_HANDLER_RETRY_DELAY_MS instead
			// of waiting a full period.
			long time_to_next = POLLING_PERIOD_MS;
			for(PublicServerState state : _state_map.values()) {
				long state_time_to_next;
				try {
					state_time_to_next = state.runScheduledValidationAndGetTimeToNextAttempt();
				} catch (Exception e) {
					Debug.log.out("PublicServerOwnershipValidator - unable to initialize connection for server: " + _hostname, e);
					state_time_to_next = FAILED_HANDLER_RETRY_DELAY_MS;
				}
				if(state_time_to_next < time_to_next)
					time_to_next = state_time_to_next;
			}
			return time_to_next;
		}
		
		ServerConnectionHandler createConnectionHandler(ConnectionEndPoint end_point) throws Exception {
			return createHandler(end_point, _validation_key.isSSLRequired());
		}
		
		/**
		 * Keys include both original and rewritten endpoints, so one PublicServerState can appear
		 * more than once among the values.
		 */
		private final ConcurrentMap<ConnectionEndPoint, PublicServerState> _state_map = new ConcurrentHashMap<ConnectionEndPoint, PublicServerState>(); 
		private final DomainOwnershipKey _validation_key;
	}
	
	/**
	 * Runs the verification loop for one endpoint and listens to its own transactions to collect
	 * the results.
	 */
	static class PublicServerState implements TransactionListener {
		PublicServerState(ValidatedPublicServerState parent_state, ConnectionEndPoint end_point) {
			_parent_state = parent_state;
			_end_point = end_point;
			// Backdated by one polling period so the first scheduled run sends its request at
			// once.
			_last_activity = System.nanoTime() - TimeUnit.MILLISECONDS.toNanos(POLLING_PERIOD_MS);
		}

		/**
		 * @return state of last validation attempt; may be null 
		 */
		public ValidationAttemptResult getLastAttemptState() {
			return _last_attempt;
		}
		
		/**
		 * Restarts the polling timer from completion, not from when the request was sent.
		 */
		private void attemptCompleted(Boolean result) {
			_last_attempt = ValidationAttemptResult.classify(result);
			_attempt_in_progress = false;
			_last_activity = System.nanoTime();
			_parent_state.attemptCompleted(result);
		}
		
		/**
		 * The handler, transaction and redirect history are built on the first run. While a
		 * request is in progress the wait is a full period; otherwise it is the remainder, e.g. 4
		 * minutes after completion it returns 6 minutes.
		 */
		public long runScheduledValidationAndGetTimeToNextAttempt() throws Exception {
			if(_handler == null) {
				DomainOwnershipKey key = _parent_state.getValidationKey();
				_handler = _parent_state.createConnectionHandler(_end_point);
				_transaction = buildVerificationTransaction(key.getVerifyAddress(), key.isSSLRequired());
				_urls.add(key.getVerifyAddress());
				_handler.addTransactionListener(this);
			}
			if(_attempt_in_progress)
				return POLLING_PERIOD_MS;
			long elapsed_since_last = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - _last_activity); 
			if(elapsed_since_last < POLLING_PERIOD_MS)
				return POLLING_PERIOD_MS - elapsed_since_last;
			if(DEBUG_PROGRESS)
				Debug.log.out("PublicServerState - sending validation request to " + _end_point);
			_attempt_in_progress = true;
			_handler.sendRequest(_transaction);
			return POLLING_PERIOD_MS;
		}
		
		/**
		 * No-cache headers are meant to stop caches from serving a stale verification page. The
		 * second createGET flag is set only for a proxied, non-SSL request.
		 */
		private HttpTransaction buildVerificationTransaction(String verify_url, boolean ssl_required) {
			Header[] non_caching_headers = new Header[] {
					// attempt to inhibit caching
					new Header("Cache-Control", "no-cache,max-age=0"),
					new Header("Pragma", "no-cache"),
					new Header("Accept", "text/html,application/xhtml+xml,application/xml")
			};
			HttpRequest request = HttpRequestFactory.createGET(new HttpUrl(verify_url),
					_end_point instanceof ProxyConnectionEndPoint & !ssl_required, non_caching_headers);
			HttpTransaction transaction = new HttpTransaction();
			transaction.setRequest(request);
			transaction.setSecure(ssl_required);
			return transaction;
		}
		
		@Override
		public void requestStarted(HttpTransaction transaction, ChannelConnectionHandler handler) {
		}

		@Override
		public void requestCompleted(HttpTransaction transaction, ChannelConnectionHandler handler) {
		}

		@Override
		public void transactionRestartedForCAN(HttpTransaction transaction, ChannelConnectionHandler handler) {
		}

		@Override
		public void responseStarted(HttpTransaction transaction, ChannelConnectionHandler handler) {
		}

		/**
		 * 301, 302 and 307 are followed by resending to the Location URL. Any other response must
		 * come from a request to the key's domain host before its content is checked.
		 */
		@Override
		public void responseCompleted(HttpTransaction transaction, ChannelConnectionHandler handler) {
			ServerConnectionHandler stream_handler = (ServerConnectionHandler)handler;
			HttpResponse validation_response = stream_handler.peekResponse();
			if(DEBUG_PROGRESS)
				Debug.log.out("PublicServerState - got validation response from " + _end_point + ": " + validation_response.getStatusLine());
			if(validation_response.getStatusLine().getStatusCode() == 301 || validation_response.getStatusLine().getStatusCode() == 307 || validation_response.getStatusLine().getStatusCode() == 302) {
				// handle 301, 302 and 307 redirects the same way
				String url = validation_response.getHeaders().getHeaderValueByID(HeaderID.LOCATION);
				if(url == null) {
					Debug.log.out("PublicServerOwnershipValidator$PublicServerState.responseCompleted() - Received redirect without location header. Status is: " + validation_response.getStatusLine().getReasonPhrase());
					attemptCompleted(false);
					return;
				}
				else if(_urls.contains(url)) {
					Debug.log.out("PublicServerOwnershipValidator$PublicServerState.responseCompleted() - Encountered a redirect loop on " + url);
					attemptCompleted(false);
					return;
				}
				else if(_urls.size() > 10) {
					Debug.log.out("PublicServerOwnershipValidator$PublicServerState.responseCompleted() - too many redirects");
					attemptCompleted(false);
					return;
				}
				_urls.add(url);
				// The secure flag comes from the redirect URL itself, so a redirect from http to
				// https switches the next request to SSL.
				_transaction = buildVerificationTransaction(url, new HttpUrl(url).isSecure());
				_handler.sendRequest(_transaction);
				return;
			}
			else {
				// Takes the host of the last request sent, which after redirects may differ from
				// the original verify address.
				String verify_address = new HttpUrl(_transaction.getRequest().getFullURL(_transaction.isSecure())).getHost();
				if(!verify_address.equals(_parent_state.getValidationKey().getDomainName())) {
					Debug.log.out("PublicServerOwnershipValidator$PublicServerState.responseCompleted() - forwarded to a different domain: " + verify_address);
					attemptCompleted(false);
					return;
				}
			}
			attemptCompleted(checkVerificationResponse(_parent_state.getValidationKey(), validation_response));
		}

		/** Null means inconclusive */
		private Boolean checkVerificationResponse(DomainOwnershipKey validation_key, HttpResponse validation_response) {
			if(validation_response.getStatusLine().getStatusCode() == 404)
				return Boolean.FALSE;
			if(validation_response.getStatusLine().getStatusCode() == 200) {
				return validation_key.checkVerificationResponseContent(validation_response.getContent().toString());
			}
			return null;
		}

		@Override
		public void transactionFailure(HttpTransaction transaction, ChannelConnectionHandler handler, com.aldelix.util.Error error) {
			if(DEBUG_PROGRESS)
				Debug.log.out("PublicServerState - unable to validate connection " + _end_point + ": " + error);
			attemptCompleted(null);
		}

		private boolean _attempt_in_progress = false;
		private long _last_activity;
		private ValidationAttemptResult _last_attempt = null;
		private ServerConnectionHandler _handler;
		private final ConnectionEndPoint _end_point;
		private HttpTransaction _transaction;
		private final ValidatedPublicServerState _parent_state;
		/**
		 * URLs already requested by this endpoint, used to detect redirect loops.
		 */
		private Set<String> _urls = new HashSet<String>();
	}
	
	enum ValidationAttemptResult {
		INVALID,
		INCONCLUSIVE,
		VALID,
		;
		/**
		 * Maps the tri-state result: null to INCONCLUSIVE, true to VALID, false to INVALID.
		 */
		static ValidationAttemptResult classify(Boolean result) {
			if(result == null)
				return INCONCLUSIVE;
			if(result)
				return VALID;
			return INVALID;
		}
	}
	
	/** Manages timing and orchestration of the validation checks */
	class IoScheduler implements ScheduledWakeupTarget {
		public IoScheduler(ThreadGroupController controller) {
			_controller = controller;
		}

		@Override
		public void wakeup() {
			synchronized (this) {
				_waiting_for_wakeup = false;
			}
			while(true) {
				long time_to_next = POLLING_PERIOD_MS;
				for(ServerPermissionState state : _server_states.values()) {
					if(!(state instanceof ValidatedPublicServerState))
						continue;
					long state_timeout = ((ValidatedPublicServerState)state).runScheduledValidationAndGetTimeToNextAttempt();
					if(state_timeout < time_to_next)
						time_to_next = state_timeout;
				}
				if(scheduleNextWakeup(time_to_next))
					break;
				// we apparently got called again while running; immediately schedule again
			}
		}
		
		/**
		 * Schedules the next wakeup if refreshNow() wasn't called during the time we were servicing. If refreshNow
		 * was called during servicing, then doesn't schedule to wake up and returns false, in which case the caller
		 * should re-run the wakeup code. Only call from inside wakeup() method.
		 */
		private synchronized boolean scheduleNextWakeup(long time_to_next) {
			if(_waiting_for_wakeup) {
				_waiting_for_wakeup = false;
				return false;
			}
			_runner.scheduleWakeup(System.currentTimeMillis() + time_to_next , this);
			return true;
		}
		
		/**
		 * Lazily creates and starts one runner, which shuts down once the controller is stopped.
		 * With no controller it returns null and no checks run.
		 */
		public synchronized SchedulableIORunner getRunner() {
			if(_runner == null && _controller != null) {
				_runner = new SchedulableIORunner(_controller._threads) {
					@Override
					protected boolean shutdownReady() {
						return _controller.isStopped() || super.shutdownReady();
					}
				};
				_runner.start();
			}
			return _runner;
		}
		
		/**
		 * While held, the request is only remembered. Otherwise an immediate wakeup is scheduled
		 * unless one is already pending.
		 */
		public synchronized void refreshNow() {
			if(_hold_request_calls > 0) {
				_requests_held = true;
				return;
			}
			SchedulableIORunner runner = getRunner();
			if(runner == null)
				return;
			if(_waiting_for_wakeup)
				return;
			_waiting_for_wakeup = true;
			runner.scheduleWakeup(System.currentTimeMillis(), this);
		}
		
		/**
		 * Calls nest, so each hold needs a matching release.
		 */
		public synchronized void holdRequests() {
			_hold_request_calls++;
		}
		
		/**
		 * Only the outermost release sends the single remembered refresh.
		 */
		public synchronized void releaseHeldRequests() {
			_hold_request_calls--;
			if(_hold_request_calls == 0 && _requests_held) {
				refreshNow();
				_requests_held = false;
			}
		}
		
    /**
     * Count of open holds.
     */
    private int _hold_request_calls = 0;
    private boolean _requests_held = false;
		private boolean _waiting_for_wakeup = false;
		private SchedulableIORunner _runner;
		final ThreadGroupController _controller;
	}

  /**
   * Time between verification attempts of one endpoint, and the longest time between scheduler
   * passes.
   */
  static final long POLLING_PERIOD_MS = TimeUnit.MILLISECONDS.convert(10, TimeUnit.MINUTES);
  /**
   * Retry delay after a verification handler could not be created.
   */
  static final long FAILED_HANDLER_RETRY_DELAY_MS = TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES);
}
