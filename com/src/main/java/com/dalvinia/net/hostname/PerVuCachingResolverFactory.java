/*
 * Wraps a parent transferable factory and builds caching resolvers over one parent resolver, which
 * is created lazily on first use and then shared by every cache this instance builds. Each cache
 * gets the refresh permission and the optional TTL override.
 */
package com.dalvinia.net.hostname;

import com.dalvinia.util.Duration;

import java.io.Serializable;

public class PerVuCachingResolverFactory extends AbstractHostnameResolverFactory
    implements ChainedResolverFactory, TransferableResolverFactory, Serializable
{
    /**
     * A null parent is rejected at once because prepareForLoadEngine and getParentResolver both
     * dereference it.
     */
    PerVuCachingResolverFactory(TransferableResolverFactory parent_factory, boolean permit_cache_refresh) {
        if (parent_factory == null)
            throw new NullPointerException("parent factory");
        _parent_factory = parent_factory;
        _permit_cache_refresh = permit_cache_refresh;
    }

    @Override
    public TransferableResolverFactory prepareForLoadEngine() {
        // Builds a new wrapper around the parent's own load-engine form, so the parent is prepared
        // too and the refresh setting carries over. The TTL override is copied to the new
        // wrapper.
        PerVuCachingResolverFactory prepared = new PerVuCachingResolverFactory(_parent_factory.prepareForLoadEngine(), _permit_cache_refresh);
        prepared.setOverrideTTL(_ttl_override);
        return prepared;
    }

    @Override
    protected HostnameResolver constructResolver() {
        return new CachingResolver(getParentResolver(), false, _permit_cache_refresh, _ttl_override);
    }

    @Override
    public HostnameResolverFactory getParentFactory() {
        return _parent_factory;
    }

    public void setOverrideTTL(Duration override_ttl) {
        _ttl_override = override_ttl;
    }

    /**
     * Synchronized so concurrent first calls create only one parent resolver; after that the
     * stored resolver is returned.
     */
    private synchronized HostnameResolver getParentResolver() {
        if (_parent_resolver == null)
            _parent_resolver = _parent_factory.createResolver();
        return _parent_resolver;
    }

    private final TransferableResolverFactory _parent_factory;
    private Duration _ttl_override;
    private final boolean _permit_cache_refresh;
    /**
     * Transient, so a deserialized factory starts with null here and creates a fresh parent
     * resolver from the parent factory on its first constructResolver call.
     */
    private transient HostnameResolver _parent_resolver;

    private static final long serialVersionUID = 2;
}
