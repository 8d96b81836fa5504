package com.dalvinia.net.hostname;

/**
 * A factory whose resolvers pass the lookups they cannot answer to the resolvers of a parent
 * factory.
 */
public interface ChainedResolverFactory extends HostnameResolverFactory
{
	/**
	 * The factory whose resolvers get the lookups this factory's resolvers cannot answer.
	 */
	public HostnameResolverFactory getParentFactory();
}
