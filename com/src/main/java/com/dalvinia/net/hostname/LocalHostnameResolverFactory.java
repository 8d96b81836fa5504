package com.dalvinia.net.hostname;

import com.aldelix.net.StreamUtils;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.dalvinia.util.Duration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;

/**
 * Hostname Resolver Factory using the local hosts file.
 * <p>
 * The internal factory is recreated whenever the last-modified time of the hosts file, the
 * per-VU cache and load balancing user preferences, or the default hostname lookup TTL change.
 * <p>
 * <em>Thread safety:</em> Resolver construction is synchronized.
 *
 * @see #INSTANCE
 * @see #constructResolver()
 */
public class LocalHostnameResolverFactory extends AbstractHostnameResolverFactory {
	//----- Access methods ------------------------------------------------------------------------
	/**
	 * Checks for alteration to the local hosts file by comparing the last-modified time
	 * to the timestamp at last reading, and for changed user preferences, recreating the
	 * internal factory if needed.
	 * 
	 * @return A resolver created by the internal factory.
	 */
	@Override
	protected synchronized HostnameResolver constructResolver() {
		// Any change detected below clears _sub_factory, and the factory is rebuilt once at the
		// end.
		try {
			URL hosts_file_source;
			if ((hosts_file_source = HostFileReader.HOSTS_FILE.getSource()) != null) {
				long new_last_modified = hosts_file_source.openConnection().getLastModified();
				// Last-modified may be 0 when unknown. With the initial value also 0, the first
				// call then forces no reload, but _sub_factory is still null then.
				if (new_last_modified != _last_hostfile_load) {
					_last_hostfile_load = new_last_modified;
					_sub_factory = null;
				}
			}
		} catch (IOException x) {
			Debug.log.out("LocalHostnameResolverFactory - unable to read lastmodified from hosts file", x);
			// An unreadable hosts file forces a rebuild on every call until it can be read again.
			_sub_factory = null;
		}
		SystemProperties sp = SystemProperties.getInstance();
		boolean[] prefs = new boolean[] { // User preference properties
				sp.getPerVuHostnameCache(),
				sp.getHostnameLoadBalancing(),
				sp.getPerVuHostnameCacheCheckExpirations(),
			};
		// The order of the array must match _last_user_pref_props from the previous call.
		if (!Arrays.equals(prefs, _last_user_pref_props)) {
			_last_user_pref_props = prefs;
			_sub_factory = null;
		}
		Duration lastTTL = sp.getHostnameLookupTTL();
		// Throws NullPointerException if the TTL property is null.
		if (!lastTTL.equals(_last_hostname_default_ttl)) {
			_last_hostname_default_ttl = lastTTL;
			_sub_factory = null;
		}
		if (_sub_factory == null) {
			_sub_factory = createTransferrableFactory();
		}
		// Each call returns a new resolver, while the factory is shared until one of the inputs
		// changes.
		return _sub_factory.createResolver();
	}
	/** Time/date of last recorded load of the hosts file. */
	private long _last_hostfile_load = 0;
	/** User-preference boolean list from the last call to constructResolver. */
	private boolean[] _last_user_pref_props;
	/** Default TTL property from the last call to constructResolver. */
	private Duration _last_hostname_default_ttl;
	/**
	 * Internal resolver factory. When file changes or change in user preference is detected,
	 * this factory is discarded and recreated.
	 */
	private HostnameResolverFactory _sub_factory = null;
	
	public static final LocalHostnameResolverFactory INSTANCE = new LocalHostnameResolverFactory();
	
	/** Creates a network resolver factory, linked to a host file reader when a hosts file is available. */
	private static TransferableResolverFactory createDefaultFactory() {
		NetworkHostnameResolverFactory default_factory = new NetworkHostnameResolverFactory();
		default_factory.setDefaultTTL(SystemProperties.getInstance().getHostnameLookupTTL());
		try {
			final URL hosts_file;
			if ((hosts_file = HostFileReader.HOSTS_FILE.getSource()) == null) {
				return default_factory;
			}
			// The reader is always closed, even when parsing fails. An IOException falls back to
			// the plain network factory.
			final Reader r = new BufferedReader(StreamUtils.openTextStream(hosts_file));
			try {
				return (new HostFileReader(r, default_factory)).createFactory();
			} finally {
				r.close();
			}
		} catch (IOException x) {
			Debug.log.out("LocalHostnameResolverFactory.createDefaultResolver - error reading hosts file", x);
			return default_factory;
		}
	}
	/**
	 * Create a hostfile-based resolver factory. Its caching and load balancing behaviour is
	 * determined by the user's parameter settings available through the {@link SystemProperties} object.
	 */
	public static TransferableResolverFactory createTransferrableFactory() {
		TransferableResolverFactory out = createDefaultFactory();
		SystemProperties sp = SystemProperties.getInstance();
		if (sp.getPerVuHostnameCache()) {
			if (sp.getHostnameLoadBalancing()) {
				// Load balancing requires a caching factory, so one is wrapped around the factory
				// when it is missing.
				if (!(out instanceof CachingHostnameResolverFactory)) {
					out = new CachingHostnameResolverFactory(out, Collections.emptyMap());
				}
				((CachingHostnameResolverFactory)out).setLoadBalancing(true);
			}
			PerVuCachingResolverFactory perVuOut = new PerVuCachingResolverFactory(out, true);
			out = perVuOut;
			if (!sp.getPerVuHostnameCacheCheckExpirations()) {
				// When expiry checks are disabled, a practically infinite TTL overrides the per-VU
				// cache TTL.
				perVuOut.setOverrideTTL(new Duration(Long.MAX_VALUE, Duration.Unit.HOURS));
			}
		}
		return out;
	}
}
