package com.dalvinia.net.hostname;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds caching resolvers over the resolvers of a parent factory, with a set of fixed entries
 * (such as those of a hosts file) that are answered without asking the parent.
 */
public class CachingHostnameResolverFactory extends AbstractHostnameResolverFactory
	implements ChainedResolverFactory, TransferableResolverFactory, Serializable
{
	/**
	 * @param fixed_entries host names and the addresses they always resolve to; copied
	 */
	public CachingHostnameResolverFactory(TransferableResolverFactory parent_factory, Map<String, InetAddress[]> fixed_entries)
	{
		if (parent_factory == null)
			throw new NullPointerException("parent factory");
		_parent_factory = parent_factory;
		// The map is copied but its address arrays are not. Each resolver's fixed record keeps
		// such an array as its IP_ANY row.
		_fixed_entries = new HashMap<String, InetAddress[]>(fixed_entries);
	}


	/**
	 * A resolver that knows one host only, at the given address, and nothing else.
	 */
	public static HostnameResolver createSingleEntryResolver(String hostname, InetAddress address)
	{
		// No refresh and no TTL override. Every other name goes to
		// UnresolvableHostnameResolver.INSTANCE.
		CachingResolver resolver = new CachingResolver(UnresolvableHostnameResolver.INSTANCE, false, false, null);
		resolver.addFixedEntry(hostname, new InetAddress[] { address });
		return resolver;
	}


	/**
	 * With load balancing, each lookup moves on to the next address of the host.
	 */
	public void setLoadBalancing(boolean load_balancing)
	{
		// Resolvers already built keep the setting they were built with, because CachingResolver
		// stores it in a final field.
		_load_balancing = load_balancing;
	}


	@Override
	protected HostnameResolver constructResolver()
	{
		// Each resolver gets its own parent resolver and its own fixed records, so rotating in one
		// resolver never moves another's cursor.
		CachingResolver resolver = new CachingResolver(_parent_factory.createResolver(), _load_balancing, true, null);
		for (Map.Entry<String, InetAddress[]> entry : _fixed_entries.entrySet())
			resolver.addFixedEntry(entry.getKey(), entry.getValue());
		return resolver;
	}


	public HostnameResolverFactory getParentFactory()
	{
		return _parent_factory;
	}


	public TransferableResolverFactory prepareForLoadEngine()
	{
		// The copy keeps the fixed entries and the load-balancing setting but starts with no
		// listeners.
		CachingHostnameResolverFactory prepared = new CachingHostnameResolverFactory(_parent_factory.prepareForLoadEngine(), _fixed_entries);
		prepared.setLoadBalancing(_load_balancing);
		return prepared;
	}


	private final TransferableResolverFactory _parent_factory;
	private final HashMap<String, InetAddress[]> _fixed_entries;
	private boolean _load_balancing = false;

	private static final long serialVersionUID = 1L;
}
