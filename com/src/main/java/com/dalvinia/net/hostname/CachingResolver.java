package com.dalvinia.net.hostname;

import com.dalvinia.util.Duration;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the records a parent resolver found, until they expire. An expired record is refreshed
 * from the parent; if the parent then fails and the refresh mode allows it, the old record is
 * kept and listeners are warned. When refreshing is not permitted, an expired record is kept as
 * it is and listeners are warned with a {@link RefreshDeniedException}. Fixed entries (from a
 * hosts file, for example) never expire and survive {@link #reset()}.
 * <p>
 * With load balancing, each lookup of a cached record moves on to its next address.
 */
public class CachingResolver extends AbstractHostnameResolver
{
	/**
	 * @param parent resolver asked for the records not yet cached
	 * @param load_balancing rotate through the addresses of a record on each lookup
	 * @param permit_cache_refresh look expired records up again
	 * @param ttl_override lifetime given to every record cached; null keeps the parent's
	 */
	public CachingResolver(HostnameResolver parent, boolean load_balancing, boolean permit_cache_refresh, Duration ttl_override)
	{
		if (parent == null)
			throw new NullPointerException("parent");
		_parent = parent;
		_load_balancing = load_balancing;
		_permit_cache_refresh = permit_cache_refresh;
		_ttl_override = ttl_override;
	}


	/**
	 * Adds a record that never expires and is never refreshed.
	 */
	void addFixedEntry(String hostname, InetAddress[] addresses)
	{
		_fixed_entries.put(toKey(hostname), new HostnameRecord(addresses, null));
	}


	@Override
	public HostnameRecord getRecord(String hostname, RecordType ip_type, RefreshMode refresh_mode)
		throws UnknownHostException, NoAddressException
	{
		String key = toKey(hostname);
		// Fixed entries are checked first, so a name they hold never reaches the cache or the
		// parent.
		HostnameRecord record = _fixed_entries.get(key);
		if (record == null)
		{
			record = _cache.get(key);
			if (record == null)
			{
				record = lookupRecord(hostname, ip_type, refresh_mode);
				// Two threads missing at once may both ask the parent. putIfAbsent keeps the first
				// record stored, so every caller shares one record and one rotation.
				HostnameRecord previous = _cache.putIfAbsent(key, record);
				if (previous != null)
					record = previous;
			}
			else if (record.isExpired())
			{
				record = refresh(hostname, record, ip_type, refresh_mode);
			}
			else if (_load_balancing)
			{
				// Rotation happens only on hits. A record just looked up or refreshed is returned
				// at its current address.
				record.rotateAddresses();
			}
		}
		else if (_load_balancing)
		{
			record.rotateAddresses();
		}
		// The cache key is the host name alone, whatever type was asked for, so a record held may
		// have no addresses of this type.
		if (record.countAddresses(ip_type) == 0)
			throw new NoAddressException(hostname, ip_type);
		return record;
	}


	/**
	 * Asks the parent, and keeps a copy of its record so that rotating here leaves the parent's
	 * record alone.
	 */
	@Override
	protected HostnameRecord lookupRecord(String hostname, RecordType record_type, RefreshMode mode)
		throws UnknownHostException, NoAddressException
	{
		HostnameRecord record = new HostnameRecord(_parent.getRecord(hostname, record_type, mode));
		// The override changes only this copy's lifetime, not the parent's record.
		if (_ttl_override != null)
			record.setTTL(_ttl_override);
		return record;
	}


	private HostnameRecord refresh(String hostname, HostnameRecord record, RecordType ip_type, RefreshMode refresh_mode)
		throws UnknownHostException, NoAddressException
	{
		if (!_permit_cache_refresh)
		{
			// The record is kept for another lifetime, so the warning comes once per expiry.
			record.setTTL(getRenewalTTL());
			dispatchCacheRefreshFailureWarning(hostname, new RefreshDeniedException());
			return record;
		}
		HostnameRecord fresh;
		try
		{
			fresh = lookupRecord(hostname, ip_type, refresh_mode);
		}
		catch (UnknownHostException x)
		{
			reuseExpired(hostname, record, refresh_mode, x);
			return record;
		}
		catch (NoAddressException x)
		{
			reuseExpired(hostname, record, refresh_mode, x);
			return record;
		}
		// The fresh record replaces the expired one: refreshFrom only takes a set equal to the one
		// held, so a host that moved would keep its old addresses.
		_cache.replace(toKey(hostname), record, fresh);
		return fresh;
	}


	private <X extends Exception> void reuseExpired(String hostname, HostnameRecord record, RefreshMode refresh_mode, X failure) throws X
	{
		// A null mode counts as not allowing reuse. remove with the record argument leaves a newer
		// record stored by another thread in place.
		if (refresh_mode == null || !refresh_mode._reuse_expired_on_failure)
		{
			_cache.remove(toKey(hostname), record);
			throw failure;
		}
		// The reused record lives for the renewal lifetime, so a failing parent is asked again
		// only after it, for example after 30 seconds with no override.
		record.setTTL(getRenewalTTL());
		dispatchCacheRefreshFailureWarning(hostname, failure);
	}


	private Duration getRenewalTTL()
	{
		return _ttl_override != null ? _ttl_override : DEFAULT_RENEWAL_TTL;
	}


	/**
	 * Marks an address that could not be connected to: each cached record of the host whose
	 * current address it is moves on to its next address.
	 *
	 * @return true if a record moved on
	 */
	public boolean updateAfterConnectionFailure(String hostname, InetAddress address)
	{
		// Returns before toKey, which would throw on a null name.
		if (hostname == null || address == null)
			return false;
		String key = toKey(hostname);
		HostnameRecord record = _fixed_entries.get(key);
		if (record == null)
			record = _cache.get(key);
		if (record == null)
			return false;
		// Fixed entries take precedence over cached ones, as in getRecord. Only the record's
		// current address can match.
		return record.advanceToAlternateOf(address);
	}


	/**
	 * Forgets the cached records; fixed entries stay.
	 */
	public void reset()
	{
		_cache.clear();
	}


	private static String toKey(String hostname)
	{
		// Fixed entries, the cache and connection-failure updates all use this key, so names match
		// whatever their case.
		return hostname.toLowerCase();
	}


	private final HostnameResolver _parent;
	private final boolean _load_balancing;
	private final boolean _permit_cache_refresh;
	private final Duration _ttl_override;
	private final Map<String, HostnameRecord> _fixed_entries = new ConcurrentHashMap<String, HostnameRecord>();
	private final ConcurrentHashMap<String, HostnameRecord> _cache = new ConcurrentHashMap<String, HostnameRecord>();

	private static final Duration DEFAULT_RENEWAL_TTL = new Duration(30, Duration.Unit.SECONDS);
}
