/*
 * Shared strategy instances, plus helpers that strip wrapper strategies. USE_CONTROLLER_DEFAULT
 * falls back to AUTO_SELECT, and DEFAULT_STRATEGY wraps DETERMINE_FROM_ENGINES. Static fields
 * initialize in declaration order, so each wrapped strategy must be declared before its wrapper.
 */
package com.dalvinia.net.http.proxy;

public class ProxySelectionStrategies
{
	public static final ProxySelectionStrategy AUTO_SELECT = new SelectDefaultProxyStrategy();
    public static final ProxySelectionStrategy USE_CONTROLLER_DEFAULT = new UseControllerDefinedProxyStrategy( AUTO_SELECT);
    public static final ProxySelectionStrategy NO_PROXY = new ExplicitProxySelectionStrategy( new NoProxyCalculator());
    public static final ProxySelectionStrategy DETERMINE_FROM_ENGINES = new EngineDeferredProxySelectionStrategy();

    static final ProxySelectionStrategy DEFAULT_STRATEGY = new LocalEngineOverrideProxyStrategy( DETERMINE_FROM_ENGINES );

    static final boolean DEFAULT_PROXIFY_TESTCASE = true;

    public static ProxySelectionStrategy simplifyRemoteStrategy( ProxySelectionStrategy in)
    {
    	// Unwraps nested remote strategies until a non-remote one remains; a null input returns
    	// null.
    	for ( ;in instanceof RemoteProxySelectionStrategy; in = ((RemoteProxySelectionStrategy) in).getRemoteStrategy() )
    	{}
    	return in;
    }

    public static ProxySelectionStrategy simplifyDeferredRemoteStrategy( ProxySelectionStrategy in)
    {
    	// Alternates deferred simplification with remote unwrapping until the result is no longer
    	// a remote strategy.
    	ProxySelectionStrategy simplified = DeferredProxySelectionStrategy.simplify(in);
    	while ( simplified instanceof RemoteProxySelectionStrategy )
    	{
    		in = ((RemoteProxySelectionStrategy) simplified ).getRemoteStrategy();
    		simplified = DeferredProxySelectionStrategy.simplify(in);
    	}
    	return simplified;
    }
}
