/*
 * Holds one named browser proxy configuration and answers questions about it, such as whether a
 * proxy is used, the host and port for a protocol, the exception hosts and the HTTP/1.1 flags.
 * Per-protocol proxies live in one list of "protocol=host:port" strings: setProxy writes entries
 * into that list and getProxyHost and getProxyPort parse them back. Many settings are stored as a
 * value plus a paired resource object; public setters store null as the resource, while
 * package-level setters take one. getClone, the copy constructor and copySettings copy
 * configurations, and copySettings also merges the map of named alternate connections entry by
 * entry. The deprecated PropertiesStore constructor reads an older key layout and then removes
 * those keys from the store.
 */
package com.aldelix.browser;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.net.http.proxy.iProxyIgnoreCalculator;
import com.dalvinia.util.PropertiesStore;
import com.dalvinia.util.Utils;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.StringTokenizer;

public class BrowserProxySettings
	implements Cloneable, Serializable
{
	public BrowserProxySettings()
	{
	}
	
	
	public BrowserProxySettings(boolean use_proxy, ArrayList<String> protocols, ArrayList<String> exceptions, boolean use_exact_match, boolean bypass_local, String name)
	{
		// Auto-proxy is turned off and has no URL, so useProxy() here depends only on use_proxy.
		this(use_proxy, protocols, exceptions, use_exact_match, bypass_local, name, false, null/*auto_proxy*/);
	}//(constructor)
	
	
	public static BrowserProxySettings newUsingSystemSettings(String name)
	{
		// The proxy flag keeps its default of true; only the system-settings flag and the name are
		// set.
		BrowserProxySettings result = new BrowserProxySettings();
		result.setUseSystemSettings(true);
		result.setName(name);
		return result;
	}//(newUsingSystemSettings)
	
	
	public BrowserProxySettings(String name, int http_port, int ssl_port)
	{
		// The name is also used as the host for both the "http" and "https" entries, so each entry
		// reads "name:port".
		setUseProxy(true);
		setName(name);
		setProxy("http", name, http_port);
		setProxy("https", name, ssl_port);
	}//(constructor)
	
	
	public BrowserProxySettings(int http_port, int ssl_port)
	{
		setUseProxy(true);
		setProxy("http", "127.0.0.1", http_port);
		setProxy("https", "127.0.0.1", ssl_port);
		setProxyExceptions(new ArrayList<String>());
		setPageRefresh(true);
	}//(constructor)
	
	
	protected BrowserProxySettings(boolean use_proxy, ArrayList<String> protocols, ArrayList<String> exceptions, boolean use_exact_match, boolean bypass_local, String name, boolean use_auto, String auto_proxy)
	{
		// The lists are stored as given, not copied, so later changes made by the caller show up
		// in this object.
		_use_proxy = use_proxy;
		_proxy_protocols = protocols;
		_exception_list = exceptions;
		_exception_exact_match = use_exact_match;
		_bypass_local_addresses = bypass_local;
		_name = name;
		
		_use_auto_proxy = use_auto;
		_auto_proxy = auto_proxy;
	}//(constructor helper)
	
	
	@Deprecated
	public BrowserProxySettings(PropertiesStore source, String proxy_name)
	{
		// Keys are built as "ProxyConfiguration.<proxy_name>.<suffix>", e.g. proxy_name "office"
		// reads "ProxyConfiguration.office.http.host".
		String key = STORAGE_PREFIX + "." + proxy_name + ".";
		
		// A missing name becomes "", which keeps setName from throwing on null.
		setName(source.getStringProperty(key + NAME_KEY, ""));
		
		setProxy("http", source.getStringProperty(key + HTTP_HOST_KEY, ""), source.getIntProperty(key + HTTP_PORT_KEY, HttpConstants.DEFAULT_HTTP_PORT));
		setProxy("https", source.getStringProperty(key + SSL_HOST_KEY, ""), source.getIntProperty(key + SSL_PORT_KEY, HttpConstants.DEFAULT_HTTPS_PORT));
		
		setAutoProxy(source.getStringProperty(key + AUTOCONFIG_KEY, ""));
		
		setUseProxy(source.getBooleanProperty(key + USE_PROXY_KEY, false));
		
		setUseAutoProxy(source.getBooleanProperty(key + USE_AUTOPROXY_KEY, false));
		
		setPageRefresh(source.getBooleanProperty(key + PAGE_REFRESH_KEY, false));
		
		// The legacy keys are removed only after every value has been read, so the reads above
		// still see them. Setting the debug property keeps them in the store.
		if (!preserve_upgrade_settings)
		{
			try
			{
				// remove every legacy key constant (private static final String ..._KEY) from the store
				for (final Field field : BrowserProxySettings.class.getDeclaredFields())
				{
					// Only the suffix constants match this test. STORAGE_PREFIX does not end in
					// "_KEY", so it is never used to build a key. The modifier test requires
					// exactly private static final, with no other modifier bits set.
					if (field.getName().endsWith("_KEY") && field.getType() == String.class && field.getModifiers() == (Modifier.PRIVATE | Modifier.STATIC | Modifier.FINAL))
					{
						// field.get(null) reads the static constant, e.g. HTTP_HOST_KEY gives
						// "<prefix>http.host". Any reflection failure stops the loop and is
						// logged, not thrown.
						source.removeProperty(key + field.get(null));
					}
				}
			}
			catch (Exception e)
			{
				Debug.log.out("BrowserProxySettings<init>(PropertiesStore, id) - unable to clear legacy configuration settings", e);
			}
		}
	}//(constructor)
	
	
	public BrowserProxySettings getClone()
	{
		try
		{
			// Object.clone copies fields shallowly. The two lists are then replaced with fresh
			// copies, so editing the clone's protocols or exceptions does not touch this object.
			// The maps, credentials and calculator are still shared.
			BrowserProxySettings clone = (BrowserProxySettings) clone();
			clone._proxy_protocols = copyList(_proxy_protocols);
			clone._exception_list = copyList(_exception_list);
			return clone;
		}
		catch (CloneNotSupportedException e)
		{
			// The class implements Cloneable, so this branch is not expected; the checked
			// exception is wrapped so callers need no throws clause.
			throw new RuntimeException(e);
		}
	}//(getClone)
	
	public BrowserProxySettings(BrowserProxySettings original)
	{
		// The lists are copied, but connection options, credentials, browser preferences,
		// alternates and every resource object start out unset in the new object.
		this(original._use_proxy, copyList(original._proxy_protocols), copyList(original._exception_list), true/*use_exact_match*/, original._bypass_local_addresses, original.getName(), original._use_auto_proxy, original._auto_proxy);
	}//(constructor copy)
	
	
	private static <T> ArrayList<T> copyList(ArrayList<T> list)
	{
		return (list == null) ? null : new ArrayList<T>(list);
	}//(copyList)
	
	
	public boolean useProxy()
	{
		// A non-empty auto-proxy URL with auto-proxy turned on forces true, even when the explicit
		// flag is false.
		if (useAutoProxy() && isAutoProxy())
			return true;
		return _use_proxy;
	}//(useProxy)
	
	
	public boolean hasExplicitProxy()
	{
		return _use_proxy;
	}//(hasExplicitProxy)
	
	
	public boolean getUseSystemSettings()
	{
		return _use_system_settings;
	}//(getUseSystemSettings)
	
	
	public void setUseSystemSettings(boolean val)
	{
		_use_system_settings = val;
	}//(setUseSystemSettings)
	
	
	public void setUseProxy(boolean use)
	{
		setUseProxy(null, use);
	}//(setUseProxy)
	
	void setUseProxy(Object resource, boolean use)
	{
		// The public overload passes null, which clears any resource earlier stored with the flag.
		_use_proxy_resource = resource;
		_use_proxy = use;
	}//(setUseProxy)
	
	
	Object getUseProxyResource()
	{
		return _use_proxy_resource;
	}//(getUseProxyResource)
	
	
	List<ConnectionOption<?>> getConnectionOptionsResource()
	{
		return _connection_options_resource;
	}//(getConnectionOptionsResource)
	
	
	void setConnectionOptionsResource(List<ConnectionOption<?>> conn_options_resource)
	{
		_connection_options_resource = conn_options_resource;
	}//(setConnectionOptionsResource)
	
	
	Object getPageRefreshResource()
	{
		return _page_refresh_resource;
	}//(getPageRefreshResource)
	
	
	void setPageRefresh(Object resource, boolean refresh)
	{
		_page_refresh_resource = resource;
		_page_refresh = refresh;
	}//(setPageRefresh)
	
	
	public boolean willRefresh()
	{
		return _page_refresh;
	}//(willRefresh)
	
	
	public void setPageRefresh(boolean refresh)
	{
		setPageRefresh(null, refresh);
	}//(setPageRefresh)
	
	
	public void copyPageRefresh(BrowserProxySettings other)
	{
		// The resource object is copied together with the flag, so the pair stays consistent for
		// equivilentSettings.
		setPageRefresh(other._page_refresh_resource, other._page_refresh);
	}//(copyPageRefresh)
	
	
	public void copySettings(BrowserProxySettings other)
	{
		// The lists, calculator and resources are assigned by reference, not copied. Name,
		// credentials, browser preferences, the system-settings flag and the auto-detected flag
		// are left unchanged.
		_use_proxy_resource = other._use_proxy_resource;
		_use_proxy = other._use_proxy;
		_bypass_local_addresses = other._bypass_local_addresses;
		_use_auto_proxy = other._use_auto_proxy;
		_proxy_protocols_resource = other._proxy_protocols_resource;
		_proxy_protocols = other._proxy_protocols;
		_exception_list_resource = other._exception_list_resource;
		_exception_list = other._exception_list;
		_exception_calculator = other._exception_calculator;
		_auto_proxy = other._auto_proxy;
		_proxy_version = other._proxy_version;
		_proxy_version_resource = other._proxy_version_resource;
		_http_version11 = other._http_version11;
		_http_version11_resource = other._http_version11_resource;
		_exception_exact_match = other._exception_exact_match;
		_page_refresh_resource = other._page_refresh_resource;
		_page_refresh = other._page_refresh;
		_configuration_scope_resource = other._configuration_scope_resource;
		_system_configuration_scope = other._system_configuration_scope;
		_connection_options_resource = other._connection_options_resource;
		
		Map<String, BrowserProxySettings> alternates = getAlternateConnections();
		Map<String, BrowserProxySettings> other_alternates = other.getAlternateConnections();
		// getAlternateConnections may return the immutable Collections.emptyMap(), and a put into
		// it would throw. So a new mutable map is installed before entries are added.
		if (alternates.isEmpty() && !other_alternates.isEmpty())
		{
			alternates = new LinkedHashMap<String, BrowserProxySettings>();
			_alternate_connections = alternates;
		}
		
		// Alternates that the other object lacks are dropped first. After that, each remaining key
		// is either updated in place or added.
		alternates.keySet().retainAll(other.getAlternateConnections().keySet());
		
		for (final Iterator<Map.Entry<String, BrowserProxySettings>> iter = other_alternates.entrySet().iterator(); iter.hasNext();)
		{
			final Map.Entry<String, BrowserProxySettings> other_entry = iter.next();
			final BrowserProxySettings orig_settings = alternates.get(other_entry.getKey());
			if (orig_settings == null)
			{
				// New alternates are stored as clones, so the two objects do not share their
				// protocol or exception lists.
				alternates.put(other_entry.getKey(), other_entry.getValue().getClone());
				continue;
			}
			
			// Existing alternates are updated in place through a recursive copy, so references to
			// them held elsewhere stay valid.
			orig_settings.copySettings(other_entry.getValue());
		}//for each alternate connection
	}//(copySettings)
	
	
	public boolean isAutoProxy()
	{
		// Null and "" both count as no auto-proxy.
		return _auto_proxy != null && _auto_proxy.length() > 0;
	}//(isAutoProxy)
	
	
	public boolean useAutoProxy()
	{
		return _use_auto_proxy;
	}//(useAutoProxy)
	
	
	public void setUseAutoProxy(boolean use_auto_proxy)
	{
		_use_auto_proxy = use_auto_proxy;
	}//(setUseAutoProxy)
	
	
	public void setAutoProxy(String auto_proxy)
	{
		_auto_proxy = auto_proxy;
	}//(setAutoProxy)
	
	
	public String getAutoProxy()
	{
		return _auto_proxy;
	}//(getAutoProxy)
	
	
	public URL getAutoProxyUrl()
		throws MalformedURLException
	{
		String url_string = getAutoProxy();
		if (url_string == null || url_string.length() == 0)
			return null;
		
		if (url_string.indexOf(":/") < 0)
			url_string = "http://" + url_string;
		
		return new URL(url_string);
	}//(getAutoProxyUrl)
	
	
	public ArrayList<String> getProxyProtocols()
	{
		// The list is created on first read, so this getter never returns null, and callers may
		// add entries to it directly.
		if (_proxy_protocols == null)
			_proxy_protocols = new ArrayList<String>();
		return _proxy_protocols;
	}//(getProxyProtocols)


	
	public void setProxyProtocols(ArrayList<String> proxy_protocols)
	{
		setProxyProtocols(null, proxy_protocols);
	}//(setProxyProtocols)
	
	void setProxyProtocols(Object resource, ArrayList<String> proxy_protocols)
	{
		_proxy_protocols_resource = resource;
		_proxy_protocols = proxy_protocols;
	}//(setProxyProtocols)
	
	
	Object getProxyProtocolsResource()
	{
		return _proxy_protocols_resource;
	}//(getProxyProtocolsResource)

	
	public ArrayList<String> getProxyExceptions()
	{
		return _exception_list;
	}//(getProxyExceptions)
	
	
	public void setProxyExceptions(ArrayList<String> exception_list)
	{
		setProxyExceptions(null, exception_list);
	}//(setProxyExceptions)
	
	void setProxyExceptions(Object resource, ArrayList<String> exception_list)
	{
		_exception_list_resource = resource;
		_exception_list = exception_list;
		// An explicit exception list and an ignore calculator replace each other: setting one
		// through these setters clears the other.
		_exception_calculator = null;
	}//(setProxyExceptions)
	
	
	Object getProxyExceptionsResource()
	{
		return _exception_list_resource;
	}//(getProxyExceptionsResource)
	
	
	public iProxyIgnoreCalculator getExceptionCalculator()
	{
		return _exception_calculator;
	}//(getExceptionCalculator)
	
	
	void setProxyIgnoreCalculator(Object resource, iProxyIgnoreCalculator calc)
	{
		if (calc != null)
		{
			// A non-serializable calculator is rejected because it would travel with this
			// Serializable object. Null is accepted and clears both forms of exception.
			if (!(calc instanceof Serializable))
				throw new IllegalArgumentException("Ignore calculator must be saveable");
		}
		
		_exception_list_resource = resource;
		_exception_list = null;
		_exception_calculator = calc;
	}//(setProxyIgnoreCalculator)
	
	
	void setProxyHttpVersion11(Object resource, boolean http_version11)
	{
		_proxy_version_resource = resource;
		_proxy_version = http_version11;
	}//(setProxyHttpVersion11)
	
	
	public boolean willUseProxyHttpVersion11()
	{
		return _proxy_version;
	}//(willUseProxyHttpVersion11)
	
	
	Object getProxyHttpVersion11()
	{
		return _proxy_version_resource;
	}//(getProxyHttpVersion11)
	
	
	public void setProxyHttpVersion11(boolean http_version11)
	{
		setProxyHttpVersion11(null, http_version11);
	}//(setProxyHttpVersion11)
	
	
	public boolean willUseHttpVersion11()
	{
		return _http_version11;
	}//(willUseHttpVersion11)
	
	
	void setHttpVersion11(Object resource, boolean http_version11)
	{
		_http_version11_resource = resource;
		_http_version11 = http_version11;
	}//(setHttpVersion11)
	
	
	Object getHttpVersion11()
	{
		return _http_version11_resource;
	}//(getHttpVersion11)
	
	
	public void setHttpVersion11(boolean http_version11)
	{
		setHttpVersion11(null, http_version11);
	}//(setHttpVersion11)
	
	
	public boolean useExactMatchExceptions()
	{
		return _exception_exact_match;
	}//(useExactMatchExceptions)
	
	
	public boolean isUserConfigurationScope()
	{
		return !_system_configuration_scope;
	}//(isUserConfigurationScope)
	
	
	void setUserConfigurationScope(Object resource, boolean user_config_scope)
	{
		// Stored inverted, so the field default of false means user scope.
		_system_configuration_scope = !user_config_scope;
		_configuration_scope_resource = resource;
	}//(setUserConfigurationScope)
	
	
	Object getConfigurationScopeResource()
	{
		return _configuration_scope_resource;
	}//(getConfigurationScopeResource)
	
	
	public void setUserConfigurationScope(boolean user_config_scope)
	{
		setUserConfigurationScope(null, user_config_scope);
	}//(setUserConfigurationScope)
	
	
	
	public String getHttpProxyHost()
	{
		return getProxyHost("http");
	}//(getHttpProxyHost)
	
	
	public String getHttpsProxyHost()
	{
		return getProxyHost("https");
	}//(getHttpsProxyHost)
	
	
	public String getSocksHost()
	{
		return getProxyHost("socks");
	}//(getSocksHost)
	
	
	public String getProxyHost(String protocol)
	{
		final Collection<String> protocols = getProxyProtocols();
		if (protocols == null)
			return null;
		
		host_data:
		for (final String proto_spec : protocols)
		{
			int equal_sign = proto_spec.indexOf('=');
			// The '=' must sit right after the protocol name, so "http" skips "https=..." because
			// there equal_sign is 5, not 4.
			if (equal_sign != protocol.length())
				continue host_data;
			if (!proto_spec.regionMatches(0, protocol, 0, equal_sign))
				continue host_data;
			
			// Trace: "https=proxy:8443" with protocol "https" gives equal_sign 5 and port_start
			// 11, so the result is "proxy". An entry with no colon, such as "socks=gw", returns
			// "gw". The first matching entry wins.
			int port_start = proto_spec.indexOf(':', equal_sign);
			if (port_start < 0)
				port_start = proto_spec.length();
			
			return proto_spec.substring(equal_sign + 1, port_start);
		}//for each proxy spec
		
		return null;
	}//(getProxyHost)
	
	
	public void setProxy(String protocol, String host, int port)
	{
		// Host and port are joined with a colon, e.g. ("https", "h", 443) stores "https=h:443".
		setProxy(protocol, host + ':' + port);
	}//(setProxy)
	
	
	void setProxy(String protocol, String host_and_port)
	{
		// Editing any single protocol clears the resource for the whole list.
		_proxy_protocols_resource = null;
		
		if (_proxy_protocols == null)
			_proxy_protocols = new ArrayList<String>();
		
		String proto_prefix = protocol + '=';
		String proto_spec = proto_prefix + host_and_port;
		
		// An existing entry for the protocol is overwritten in place, which keeps list order.
		// Otherwise the new entry is appended, so each protocol has at most one entry when written
		// only through here.
		for (final ListIterator<String> iter = _proxy_protocols.listIterator(); iter.hasNext();)
		{
			final String proto = iter.next();
			if (!proto.startsWith(proto_prefix))
				continue;
			
			iter.set(proto_spec);
			return;
		}//find protocol
		
		_proxy_protocols.add(proto_spec);
	}//(setProxy)
	
	
	public int getHttpProxyPort()
	{
		return getProxyPort("http");
	}//(getHttpProxyPort)
	
	
	public int getHttpsProxyPort()
	{
		return getProxyPort("https");
	}//(getHttpsProxyPort)
	
	
	public int getSocksProxyPort()
	{
		return getProxyPort("socks");
	}//(getSocksProxyPort)
	
	
	public String getName()
	{
		return _name;
	}//(getName)
	
	
	public void setName(String name)
	{
		// Null is allowed only while no name is set. Once a name exists, clearing it throws
		// NullPointerException.
		if (name == null && _name != null)
			throw new NullPointerException();
		
		_name = name;
	}//(setName)
	
	
	public int getProxyPort(String prefix)
	{
		ArrayList<String> urls = getProxyProtocols();
		if (urls == null)
			return -1;
		
		int n = urls.size();
		for (int i = 0; i < n; i++)
		{
			String url = urls.get(i);
			
			// The protocol must match the whole text before the '=', so a request for "http"
			// does not match an "https=" entry.
			if (!url.startsWith(prefix + '='))
				continue;
			
			// What remains after "prefix=" is tokenized on ':'. The first token is taken as the
			// host and skipped.
			url = url.substring(prefix.length() + 1);
			
			StringTokenizer tokens = new StringTokenizer(url, ":");
			if (tokens.hasMoreTokens())
				tokens.nextToken();
			
			// A missing or non-numeric port falls back to the default HTTP port for any protocol.
			// For example "https=h" and "http=h:abc" both give that default, and "http=:8080" does
			// too, because the tokenizer skips the empty host and consumes "8080" as the host. -1
			// means no entry for the prefix.
			int port = HttpConstants.DEFAULT_HTTP_PORT;
			if (tokens.hasMoreTokens())
			{
				String pstr = tokens.nextToken();
				try
				{
					port = Integer.parseInt(pstr);
				}
				catch (NumberFormatException e)
				{
				}
			}
			
			return port;
		}
		
		return -1;
	}//(getProxyPort)
	
	
	public boolean getBypassLocalAddresses()
	{
		return _bypass_local_addresses;
	}//(getBypassLocalAddresses)
	
	
	void setBypassLocalAddresses(boolean val)
	{
		_bypass_local_addresses = val;
	}//(setBypassLocalAddresses)
	
	
	boolean getSettingsAutoDetected()
	{
		return _auto_detect_settings;
	}//(getSettingsAutoDetected)
	
	
	void setSettingsAutoDetected(boolean val)
	{
		_auto_detect_settings = val;
	}//(setSettingsAutoDetected)
	
	
	public boolean useSocks()
	{
		// A SOCKS host counts only when a proxy is in use overall (explicit or auto) and the host
		// is non-blank after trimming.
		if (!useProxy())
			return false;
		else
		{
			String socks_host = getSocksHost();
			if (socks_host == null)
				return false;
			
			if (socks_host.trim().length() == 0)
				return false;
			
			return true;
		}
	}//(useSocks)
	
	
	public FixedIdentity getProxyCredentials()
	{
		return _proxy_credentials;
	}//(getProxyCredentials)
	
	
	public void setProxyCredentials(FixedIdentity credentials)
	{
		_proxy_credentials = credentials;
	}//(setProxyCredentials)
	
	
	@Override
	public boolean equals(Object obj)
	{
		if (obj == this)
			return true;
		
		if (!(obj instanceof BrowserProxySettings))
			return false;
		
		final BrowserProxySettings other = (BrowserProxySettings) obj;
		// Equality needs matching names in addition to the compared settings.
		return equivilentSettings(this, other)
			&& Utils.equal(_name, other._name);
	}//(equals)
	
	
	@Override
	public int hashCode()
	{
		// Only the name feeds the hash, which stays consistent with equals because equal objects
		// have equal names. A null name contributes 0.
		return (_name == null ? 0 : _name.hashCode()) ^ BrowserProxySettings.class.hashCode();
	}//(hashCode)
	
	
	/**
	 * Get the browser parameter which are stored in this setting.
	 * This may return null if this has never been set.
	 * 
	 * @return {@link Map} of parameter name (key) to parameter value (value) to be passed to the browser.
	 */
	public Map<String, Serializable> getBrowserUserPreferences()
	{
		return _browser_parameters;
	}//(getBrowserUserPreferences)
	
	
	/**
	 * Set the browser parameter which are stored in this setting.
	 * 
	 * @param parameters A {@link Map} of parameter name (key) to parameter value (value) to be passed to the browser.
	 */
	public void setBrowserUserPreferences(Map<String, Serializable> parameters)
	{
		_browser_parameters = parameters;
	}//(setBrowserUserPreferences)
	
	
	public void setAlternateConnectionSettings(Map<String, BrowserProxySettings> alternate_connections)
	{
		_alternate_connections = alternate_connections;
	}//(setAlternateConnectionSettings)
	
	
	public Map<String, BrowserProxySettings> getAlternateConnections()
	{
		// An unset map is replaced by the shared immutable empty map, so this getter never returns
		// null, but callers cannot add entries to it.
		if (_alternate_connections == null)
			_alternate_connections = Collections.emptyMap();
		return _alternate_connections;
	}//(getAlternateConnections)
	
	
	public static boolean equivilentSettings(BrowserProxySettings l, BrowserProxySettings r)
	{
		if (l == r)
			return true;
		
		if (l == null || r == null)
			return false;
		
		// Each value is compared together with its resource object. The name, system-settings
		// flag, auto-detected flag, browser preferences and alternates are not compared, so two
		// objects that differ only there are equivalent.
		return Utils.equal(l._use_proxy_resource, r._use_proxy_resource)
			&& l._use_proxy == r._use_proxy
			&& l._bypass_local_addresses == r._bypass_local_addresses
			&& l._use_auto_proxy == r._use_auto_proxy
			&& Utils.equal(l._proxy_protocols_resource, r._proxy_protocols_resource)
			&& Utils.equal(l._proxy_protocols, r._proxy_protocols)
			&& Utils.equal(l._exception_list_resource, r._exception_list_resource)
			&& Utils.equal(l._exception_list, r._exception_list)
			&& Utils.equal(l._exception_calculator, r._exception_calculator)
			&& Utils.equal(l._auto_proxy, r._auto_proxy)
			&& l._proxy_version == r._proxy_version
			&& Utils.equal(l._proxy_version_resource, r._proxy_version_resource)
			&& l._http_version11 == r._http_version11
			&& Utils.equal(l._http_version11_resource, r._http_version11_resource)
			&& l._exception_exact_match == r._exception_exact_match
			&& Utils.equal(l._page_refresh_resource, r._page_refresh_resource)
			&& l._page_refresh == r._page_refresh
			&& Utils.equal(l._configuration_scope_resource, r._configuration_scope_resource)
			&& l._system_configuration_scope == r._system_configuration_scope
			&& Utils.equal(l._connection_options_resource, r._connection_options_resource)
			&& Utils.equal(l._proxy_credentials, r._proxy_credentials);
	}//(equivilentSettings)
	
	
	
	
	private boolean _use_system_settings = false;
	private Object _use_proxy_resource;
	/**
	 * The no-arg constructor leaves the explicit proxy on by default.
	 */
	private boolean _use_proxy = true;
	private boolean _bypass_local_addresses = false;
	
	private boolean _use_auto_proxy = false;
	
	
	
	private Object _proxy_protocols_resource = null;
	/**
	 * Entries are matched by the text before '=', and each protocol's position follows the order
	 * entries were first added.
	 */
	protected ArrayList<String> _proxy_protocols = null; // list of strings such as "http=host:80" or "https=host:443"
	
	private Object _exception_list_resource = null;
	private ArrayList<String> _exception_list = null; // list of hostname strings
	private iProxyIgnoreCalculator _exception_calculator = null;
	
	
	private String _auto_proxy = null;
	
	
	private boolean _proxy_version = true;
	private Object _proxy_version_resource = null;
	
	private boolean _http_version11 = true;
	private Object _http_version11_resource = null;
	
	/**
	 * Defaults to false, but the copy constructor always sets it to true.
	 */
	private boolean _exception_exact_match;
	private String _name;
	
	private Object _page_refresh_resource = null;
	private boolean _page_refresh = true;
	
	private Object _configuration_scope_resource = null;
	private boolean _system_configuration_scope = false;
	
	private List<ConnectionOption<?>> _connection_options_resource = null;
	
	private boolean _auto_detect_settings = false;
	
	private FixedIdentity _proxy_credentials = null;
	
	private Map<String, Serializable> _browser_parameters = null;
	
	private Map<String, BrowserProxySettings> _alternate_connections = null;
	
	/**
	 * Read once when the class loads. When true, the legacy constructor leaves the old keys in the
	 * store.
	 */
	public static boolean preserve_upgrade_settings = DebugProperties.getDebugState("BrowserProxySettings.preserve_legacy_settings_on_upgrade");
	
	
	@Deprecated
	private static final String STORAGE_PREFIX = "ProxyConfiguration";
	@Deprecated
	private static final String HTTP_HOST_KEY = "http.host";
	@Deprecated
	private static final String HTTP_PORT_KEY = "http.port";
	@Deprecated
	private static final String SSL_HOST_KEY = "ssl.host";
	@Deprecated
	private static final String SSL_PORT_KEY = "ssl.port";
	@Deprecated
	private static final String AUTOCONFIG_KEY = "autoconfig";
	@Deprecated
	private static final String USE_PROXY_KEY = "use_proxy";
	@Deprecated
	private static final String USE_AUTOPROXY_KEY = "use_auto";
	@Deprecated
	private static final String NAME_KEY = "name";
	@Deprecated
	private static final String PAGE_REFRESH_KEY = "page_refresh";
	
	
	/**
	 * Kept fixed so that serialized instances remain readable as long as the field layout is
	 * compatible.
	 */
	static final long serialVersionUID = -7572632374583599114L;
	
	
	@Override
	public String toString()
	{
		final StringBuffer result = new StringBuffer();
		
		result.append("\nProxy name: " + _name);
		result.append("\n  use proxy: " + _use_proxy);
		
		// The protocol and exception headings are printed only when their lists have entries; null
		// and empty lists print nothing.
		if (_proxy_protocols != null)
		{
			Iterator<String> iter = _proxy_protocols.iterator();
			if (iter.hasNext())
				result.append("\n  protocols:");
			
			while (iter.hasNext())
				result.append("\n    " + iter.next());
		}
		
		result.append("\n  autoproxy configuration [");
		if (useAutoProxy())
			result.append("ON");
		else
			result.append("OFF");
		result.append("]");
		
		String auto_proxy = getAutoProxy();
		// The auto-proxy value is shown even when auto-proxy is OFF, as long as it is not null.
		if (auto_proxy != null)
		{
			result.append(" value=");
			result.append(auto_proxy);
		}

		if (_exception_list != null)
		{
			Iterator<String> iter = _exception_list.iterator();
			if (iter.hasNext())
				result.append("\n  exceptions:");
			
			while (iter.hasNext())
				result.append("\n    " + iter.next());
		}
		result.append('\n');
		
		return result.toString();
	}//(toString)
}//class BrowserProxySettings
