/*
 * Builds the address queries on getRecord, which by default calls the abstract lookupRecord and
 * which subclasses may override to cache. The forms without a record type use one chosen on first
 * use and stored. They turn a missing address into an UnknownHostException. Listeners sit in a
 * copy-on-write list, so each dispatch walks a snapshot while others register or leave.
 */
package com.dalvinia.net.hostname;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Base of the resolvers: answers every address query from {@link #getRecord}, which by default
 * looks the record up afresh each time, and keeps the listeners.
 */
public abstract class AbstractHostnameResolver implements HostnameResolver
{
	/**
	 * Looks up the record of a host.
	 *
	 * @throws NoAddressException if the host has no address of the requested type
	 */
	protected abstract HostnameRecord lookupRecord(String hostname, RecordType record_type, RefreshMode mode)
		throws UnknownHostException, NoAddressException;


	public HostnameRecord getRecord(String hostname, RecordType ip_type, RefreshMode refresh_mode)
		throws UnknownHostException, NoAddressException
	{
		return lookupRecord(hostname, ip_type, refresh_mode);
	}


	public InetAddress getAddress(String hostname, RecordType ip_type, RefreshMode refresh_mode)
		throws UnknownHostException, NoAddressException
	{
		HostnameRecord record = getRecord(hostname, ip_type, refresh_mode);
		// A record can exist yet hold no address of the requested type, so that case is reported
		// apart from an unknown host.
		if (record.countAddresses(ip_type) == 0)
			throw new NoAddressException(hostname, ip_type);
		return record.getAddress(ip_type);
	}


	public InetAddress getAddress(String hostname) throws UnknownHostException
	{
		RecordType type = getDefaultRecordType();
		try
		{
			return getAddress(hostname, type, RefreshMode.DEFAULT_REFRESH_MODE);
		}
		catch (NoAddressException x)
		{
			// This form declares only UnknownHostException, so the missing-address case is wrapped
			// and keeps the original as its cause.
			throw toUnknownHost(hostname, x);
		}
	}


	public InetAddress[] getAddresses(String hostname, RecordType ip_type, RefreshMode refresh_mode)
		throws UnknownHostException, NoAddressException
	{
		HostnameRecord record = getRecord(hostname, ip_type, refresh_mode);
		if (record.countAddresses(ip_type) == 0)
			throw new NoAddressException(hostname, ip_type);
		return record.getAddresses(ip_type);
	}


	public InetAddress[] getAddresses(String hostname) throws UnknownHostException
	{
		RecordType type = getDefaultRecordType();
		try
		{
			return getAddresses(hostname, type, RefreshMode.DEFAULT_REFRESH_MODE);
		}
		catch (NoAddressException x)
		{
			throw toUnknownHost(hostname, x);
		}
	}


	private static UnknownHostException toUnknownHost(String hostname, NoAddressException x)
	{
		// The message joins host and cause, for example "example.com: " followed by the
		// NoAddressException message.
		UnknownHostException out = new UnknownHostException(hostname + ": " + x.getMessage());
		out.initCause(x);
		return out;
	}


	/**
	 * The record type used when none is asked for, decided on first use.
	 */
	protected RecordType getDefaultRecordType()
	{
		// Reads the volatile field once. Two threads racing on first use may each call
		// selectDefaultType and store its result.
		RecordType type = _default_type;
		if (type == null)
		{
			type = RecordType.selectDefaultType();
			_default_type = type;
		}
		return type;
	}


	//----- Listeners -----------------------------------------------------------------------------
	public void setListeners(HostnameResolverListener... listeners)
	{
		List<HostnameResolverListener> new_listeners = Arrays.asList(listeners);
		// Drops listeners not in the new set, then appends only those not yet present, so a
		// listener kept stays where it was.
		_listeners.retainAll(new_listeners);
		_listeners.addAllAbsent(new_listeners);
	}


	public void addListener(HostnameResolverListener listener)
	{
		// A listener already registered is not added again, so it is notified once per event.
		_listeners.addIfAbsent(listener);
	}


	public void removeListener(HostnameResolverListener listener)
	{
		_listeners.remove(listener);
	}


	protected void dispatchNetworkResolutionCompleted(String hostname, RecordType type, int address_count, long duration, TimeUnit unit)
	{
		// Walks a snapshot, so changes made during dispatch apply from the next event; an
		// exception from one listener skips the rest.
		for (HostnameResolverListener listener : _listeners)
			listener.networkResolutionCompleted(hostname, type, address_count, duration, unit);
	}


	protected void dispatchCacheRefreshFailureWarning(String hostname, Exception x)
	{
		for (HostnameResolverListener listener : _listeners)
			listener.cacheRefreshFailureWarning(hostname, x);
	}


	private final CopyOnWriteArrayList<HostnameResolverListener> _listeners = new CopyOnWriteArrayList<HostnameResolverListener>();
	/**
	 * Null until the first query that needs the default type.
	 */
	private volatile RecordType _default_type;
}
