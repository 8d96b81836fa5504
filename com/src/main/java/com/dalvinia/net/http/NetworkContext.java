package com.dalvinia.net.http;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.NetworkAddressFactory;
import com.dalvinia.net.NetworkSpeedSetting;
import com.dalvinia.net.hostname.HostnameResolver;
import com.dalvinia.net.hostname.HostnameResolverFactory;
import com.dalvinia.net.hostname.LocalHostnameResolverFactory;
import com.dalvinia.net.hostname.RecordType;
import com.dalvinia.net.hostname.RefreshMode;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.net.http.auth.InteractiveIdentitySupplier;
import com.dalvinia.net.http.auth.ProxyAuthenticationStateFactory;
import com.dalvinia.net.http.auth.UncachedAuthenticationStateRegistry;
import com.dalvinia.net.http.io.BandwidthThrottle;
import com.dalvinia.net.http.proxy.NoProxyCalculator;
import com.dalvinia.net.http.proxy.iProxyAddressFactory;
import com.dalvinia.trainer.playback.SslConnectionPreferences;
import com.dalvinia.util.Duration;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

/**
 * Per-connection network settings: proxy choice and proxy authentication, local bind address,
 * hostname resolution, timeouts, redirects, SSL options and content saving.
 */
public class NetworkContext
{
	@Deprecated
	public NetworkContext()
	{
		this(new NoProxyCalculator());
	}
	
	
	public NetworkContext(iProxyAddressFactory proxyCalculator)
	{
		this(proxyCalculator, NetworkAddressFactory.getNextAddress());
	}
	

	public NetworkContext(iProxyAddressFactory proxyCalculator, InetAddress networkInterface)
	{
		this(proxyCalculator, networkInterface, LocalHostnameResolverFactory.INSTANCE);
	}


	public NetworkContext(iProxyAddressFactory proxyCalculator, InetAddress networkInterface, HostnameResolverFactory hostnameResolverFactory)
	{
		this(proxyCalculator, networkInterface, hostnameResolverFactory.createResolver());
	}


	/**
	 * All other constructors chain here. The resolver must not be null, because
	 * setHostnameResolver throws NullPointerException on it.
	 */
	public NetworkContext(iProxyAddressFactory proxyCalculator, InetAddress networkInterface, HostnameResolver hostnameResolver)
	{
		super();
		// A null or non-proxy calculator is replaced with a NoProxyCalculator here, so
		// getProxyCalculator never returns null after construction.
		setProxyCalculator(proxyCalculator);
		_networkInterface = networkInterface;
		if (_debug_address == true)
			Debug.log.out("NetworkContext using address: " + _networkInterface);
		setHostnameResolver(hostnameResolver);
	}


	/**
	 * Returns the proxy calculator, creating a {@link NoProxyCalculator} if
	 * none has been set.
	 * 
	 * @return the current proxy calculator.
	 */
	public iProxyAddressFactory getProxyCalculator()
	{
		// This lazy default is only a fallback; setProxyCalculator always assigns a non-null
		// calculator.
		if (_proxyCalculator == null)
			_proxyCalculator = new NoProxyCalculator();
		return _proxyCalculator;
	}
	
	
	public ProxyAuthenticationStateFactory getProxyAuthenticationStateFactory()
	{
		return _proxy_authentication_state_factory;
	}
	
	
	/**
	 * Sets the proxy calculator to be used to determine the proxy addresses, if
	 * any, to be used when connecting. If addressFactory is NULL or does not use
	 * a proxy, a new {@link NoProxyCalculator} instance will be created and
	 * used. Any proxy credentials supplied by the address factory will be used
	 * for authentication against the proxy. If you do not want this to occur,
	 * consider using
	 * {@link #setProxyCalculator(iProxyAddressFactory, ProxyAuthenticationStateFactory)}
	 * and pass in NULL for the state factory instead.
	 * 
	 * @param addressFactory
	 *            the address calculator to be used.
	 */
	public void setProxyCalculator(iProxyAddressFactory addressFactory)
	{
		// This stays null unless a proxy is in use, so a non-proxy calculator never carries an
		// authentication state factory.
		UncachedAuthenticationStateRegistry state_factory = null;
		
		if (addressFactory != null && addressFactory.useProxy() == true)
		{
			FixedIdentity credentials = addressFactory.getProxyCredentials();
			InteractiveIdentitySupplier identity_supplier = new InteractiveIdentitySupplier();
			// Credentials supplied by the factory are registered with a null key. Without
			// credentials the supplier starts empty.
			if (credentials != null)
				identity_supplier.addIdentity(null, credentials);
			
			state_factory = new UncachedAuthenticationStateRegistry(identity_supplier);
		}
		
		setProxyCalculator(addressFactory, state_factory);
	}
	
	
	/**
	 * Sets the proxy calculator to be used to determine the proxy addresses,
	 * if any, to be used when connecting. If addressFactory is NULL or does not
	 * use a proxy, a new {@link NoProxyCalculator} instance will be created and
	 * used and no authentication state factory is kept. Otherwise,
	 * authenticationStateFactory will be used to create the objects used to
	 * authenticate against a proxy server.
	 * 
	 * @param addressFactory
	 *            the proxy address factory.
	 * @param authenticationStateFactory
	 *            the connection-specific authentication state factory.
	 */
	public void setProxyCalculator(iProxyAddressFactory addressFactory, ProxyAuthenticationStateFactory authenticationStateFactory)
	{
		if (addressFactory != null && addressFactory.useProxy() == true)
		{
			_proxyCalculator = addressFactory;
			_proxy_authentication_state_factory = authenticationStateFactory;
		}
		else
		{
			_proxyCalculator = new NoProxyCalculator();
			_proxy_authentication_state_factory = null;
		}
	}
	
	
	public void setPreserveRawContent(boolean flag)
	{
		_preserve_content = flag;
	}


	public boolean willPreserveRawContent()
	{
		return _preserve_content;
	}


	public boolean checkSaveContentFor(HttpTransaction transaction, HttpResponse response)
	{
		return _save_delegate.checkSaveContentFor(transaction, response);
	}


	public void setContentSaveDelegate(ContentSaveDelegate delegate)
	{
		// Null is rejected so that checkSaveContentFor never has to null-check the delegate.
		if (delegate == null)
			throw new NullPointerException();
		_save_delegate = delegate;
	}


	public boolean connectionsUseStream()
	{
		// Always true for this class.
		return true;
	}


	public InetAddress getNetworkInterface()
	{
		return _networkInterface;
	}


	public void setIncomingBandwidthLimit(NetworkSpeedSetting netSpeed)
	{
		_incoming_bandwidth_throttle.setBandwidthLimit(netSpeed);
	}


	public BandwidthThrottle getIncomingBandwidthThrottle()
	{
		return _incoming_bandwidth_throttle;
	}


	public int getMaxConnectionsPerHost()
	{
		return _max_connections_per_host;
	}
	
	
	public void setMaxConnectionsPerHost(int count)
	{
		_max_connections_per_host = count;
	}
	
	
	public int getMaxIPConnectionAttemptsPerHostname()
	{
		return _max_connection_address_attempts_per_host;
	}
	
	
	public void setMaxIPConnectionAttemptsPerHostname(int count)
	{
		_max_connection_address_attempts_per_host = count;
	}
	
	/**
	 * Sets the redirect host, stored as "host:port" for non-SSL and SSL
	 * connections.
	 * 
	 * @param redirectedHost
	 *            the host to redirect to.
	 * @param nonSecurePort
	 *            the port to connect to for non-SSL HTTP.
	 * @param securePort
	 *            the port to connect to for SSL HTTP.
	 */
	public void setHostRedirect(String redirectedHost, int nonSecurePort, int securePort)
	{
		// Example: ("example", 8080, 8443) stores "example:8080" for plain connections and
		// "example:8443" for SSL.
		_redirect_host = redirectedHost + ":" + nonSecurePort;
		_redirect_host_ssl = redirectedHost + ":" + securePort;
	}
	
	
	/**
	 * Sets the redirect host. If it already contains a port, it is used as is
	 * for both non-SSL and SSL connections; otherwise ports 80 and 443 are
	 * used. A NULL or empty value clears the redirect.
	 * 
	 * @param redirectedHost
	 *            the host to redirect to.
	 */
	public void setHostRedirect(String redirectedHost)
	{
		if (redirectedHost == null || redirectedHost.length() <= 0)
		{
			_redirect_host = null;
			_redirect_host_ssl = null;
		}
		else
		{
			// A colon at index 0 does not count as a port, so ":80" falls through and becomes
			// ":80:80" and ":80:443".
			if (redirectedHost.indexOf(':') > 0)
			{
				_redirect_host = redirectedHost;
				_redirect_host_ssl = redirectedHost;
			}
			else
				setHostRedirect(redirectedHost, HttpConstants.DEFAULT_HTTP_PORT, HttpConstants.DEFAULT_HTTPS_PORT);
		}
	}
	
	
	/**
	 * Returns the long value, in milliseconds, that the system should wait when
	 * doing Socket blocking reads for the resource to become available.
	 * 
	 * @return the timeout period, in milliseconds, of the sockets to
	 *         request/accept connections from.
	 */
	public long getSocketTimeout()
	{
		return _socket_timeout;
	}
	
	
	/**
	 * Sets the long value, in milliseconds, that the system should wait when
	 * doing Socket blocking reads for the resource to become available.
	 * 
	 * @param timeout
	 *            the timeout period, in milliseconds, of the sockets to
	 *            request/accept connections from.
	 */
	public void setSocketTimeout(long timeout)
	{
		_socket_timeout = timeout;
	}
	
	
	/**
	 * Sets the socket timeout from the provided duration. See
	 * getSocketTimeout() for more details.
	 * 
	 * @param timeout
	 */
	public void setSocketTimeout(Duration timeout)
	{
		// The Duration is converted to milliseconds, the same unit setSocketTimeout(long) takes.
		_socket_timeout = timeout.toMilliSeconds();
	}
	
	
	/**
	 * Sets the timeout duration and units for all the sockets created by this
	 * instance to wait for data to read;
	 * 
	 * @param duration
	 *            the duration (see units)
	 * @param units
	 *            the time units.
	 * @see #setSocketTimeout(Duration)
	 * @see #setSocketTimeout(long)
	 */
	public void setSocketTimeout(long duration, TimeUnit units)
	{
		// Example: (30, TimeUnit.SECONDS) gives 30000 ms. TimeUnit.toMillis saturates at
		// Long.MAX_VALUE on overflow.
		setSocketTimeout(units.toMillis(duration));
	}
	
	
	public boolean willUseStrictSSLSecurityChecks()
	{
		return _strict_ssl_security_checks;
	}
	
	
	public void setUseStrictSSLSecurityChecks(boolean strict_ssl_security_checks)
	{
		_strict_ssl_security_checks = strict_ssl_security_checks;
	}
	
	
	public String getHostRedirect(boolean usingSSL)
	{
		if (usingSSL == true)
			return _redirect_host_ssl;
		else
			return _redirect_host;
	}


	public void setHostnameResolver(HostnameResolver resolver)
	{
		if (resolver == null)
			throw new NullPointerException("resolver");
		
		_hostname_resolver = resolver;
	}


	public HostnameResolver getHostnameResolver()
	{
		return _hostname_resolver;
	}
	
	
	/**
	 * When SSL connections are created with this context, it may be preferable to disable
	 * the SNI server extensions entirely.
	 * 
	 * @return true if SNI extensions should never be used with SSL connections.
	 */
	public boolean getDisableSNI()
	{
		return _disable_sni;
	}
	
	
	public void setDisableSNI(boolean disable)
	{
		_disable_sni = disable;
	}
	
	
	public RecordType getDefaultDnsRecordType() 
	{
		// The type is picked lazily from the bound address family: an IPv4 interface gives IPv4
		// and an IPv6 interface gives IPv6. Otherwise, including a null interface,
		// RecordType.selectDefaultType() decides. Setting null resets it to this lazy choice.
		if (_default_dns_record_type == null)
		{
			if (_networkInterface instanceof Inet4Address)
				_default_dns_record_type = RecordType.IPv4;
			else if (_networkInterface instanceof Inet6Address)
				_default_dns_record_type = RecordType.IPv6;
			else
				_default_dns_record_type = RecordType.selectDefaultType();
		}
		return _default_dns_record_type;
	}


	public void setDefaultDnsRecordType(RecordType record_type) 
	{
		_default_dns_record_type = record_type;
	}

	
	public RefreshMode getDefaultDnsRefreshMode() 
	{
		return _default_dns_entry_refresh_mode;
	}


	public void setDefaultDnsRefreshMode(RefreshMode default_dns_entry_refresh_mode) 
	{
		if (default_dns_entry_refresh_mode == null)
			throw new NullPointerException("mode");
		
		_default_dns_entry_refresh_mode = default_dns_entry_refresh_mode;
	}
	
	
	/**
	 * Returns the socket receive buffer size, in bytes. Zero indicates
	 * that the OS default should be used.
	 * 
	 * @return the number of bytes to use with any Socket's receive buffer.
	 */
	public int getSocketReceiveBufferSize()
	{
		return _socket_receive_buffer_size;
	}


	/**
	 * Sets the recommended socket receive buffer size. Zero indicates
	 * that the OS default should be used.
	 * 
	 * @param receiveBufferSize
	 *            the recommended buffer size, in bytes.
	 */
	public void setSocketReceiveBufferSize(int receiveBufferSize)
	{
		// Zero is allowed and means the OS default. Only negative sizes are rejected; no upper
		// bound is checked here.
		if (receiveBufferSize < 0)
			throw new IllegalArgumentException(Integer.toString(receiveBufferSize));
		
		_socket_receive_buffer_size = receiveBufferSize;
	}


	public SslConnectionPreferences getSslConnectionPreferences()
	{
		return _ssl_connection_prefs;
	}


	public void setSslConnectionPreferences(SslConnectionPreferences prefs)
	{
		if (prefs == null)
			throw new NullPointerException("prefs");
		
		_ssl_connection_prefs = prefs;
	}


	public static interface ContentSaveDelegate
	{
		public boolean checkSaveContentFor(HttpTransaction transaction, HttpResponse response);
	}
	
	
	private iProxyAddressFactory _proxyCalculator = null;
	private ProxyAuthenticationStateFactory _proxy_authentication_state_factory = null;
	private HostnameResolver _hostname_resolver;
	private InetAddress _networkInterface;
	private BandwidthThrottle _incoming_bandwidth_throttle = new BandwidthThrottle();
	private String _redirect_host = null;
	private String _redirect_host_ssl = null;
	private boolean _preserve_content = true;
	private ContentSaveDelegate _save_delegate = RECORDING_SAVE_DELEGATE;
	private boolean _strict_ssl_security_checks = SystemProperties.getInstance().willUseStrictSslSecurityChecks();
	/**
	 * The default is 2 connections per host. The setter accepts any int without checking it.
	 */
	private int _max_connections_per_host = 2;
	/**
	 * Both this and the strict SSL default are read from SystemProperties when each instance is
	 * created.
	 */
	private int _max_connection_address_attempts_per_host = SystemProperties.getInstance().getMaxIpConnectionAttemptsPerHostname();
	private boolean _disable_sni = false;
	private RecordType _default_dns_record_type;
	private RefreshMode _default_dns_entry_refresh_mode = RefreshMode.DEFAULT_REFRESH_MODE;
	private int _socket_receive_buffer_size = 0;
	private SslConnectionPreferences _ssl_connection_prefs = SslConnectionPreferences.DEFAULT_CONNECTION_PREFERENCES;
	
	public static final int MAX_SOCKET_RECEIVE_BUFFER_SIZE = ((1 << 30) - 1);
	
	
	/**
	 * Timeout for TCP connection established streams.
	 */
	private long _socket_timeout = 0;

	public final static String LOCALHOST = "127.0.0.1";
	/**
	 * These bytes come from the platform default charset, which for this ASCII text gives the
	 * ASCII bytes.
	 */
	public final static byte[] LOCALHOST_BYTES = LOCALHOST.getBytes();
	
	
	
	/**
	 * The default delegate saves content for every response.
	 */
	public final static ContentSaveDelegate RECORDING_SAVE_DELEGATE = new ContentSaveDelegate(){
		@Override
		public boolean checkSaveContentFor(HttpTransaction transaction, HttpResponse response) {
			return true;
		}
	};
	
	
	/**
	 * When true, the constructor logs the chosen local address.
	 */
	public static boolean _debug_address = DebugProperties.getDebugState("NetworkContext.debug");
}
