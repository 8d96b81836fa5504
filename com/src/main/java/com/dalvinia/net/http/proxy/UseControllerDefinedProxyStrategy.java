package com.dalvinia.net.http.proxy;

/**
 * A strategy that specifies that a remote process should
 * use the controller's proxy strategy when connecting to the controller.
 * <br><br>
 * The controller determines this proxy strategy.  When this
 * strategy is executed on the agent, it returns an
 * ExplicitProxySelectionStrategy with the same iProxyAddressFactory as the
 * controller's strategy.
 */
public class UseControllerDefinedProxyStrategy implements 
	RemoteProxySelectionStrategy {
	
	private final ProxySelectionStrategy _proxy_strategy;
	
	/**
	 * Initiates a new instance.
	 * @param strategy the controller's proxy strategy.
	 * @throws NullPointerException if <code>strategy==null</code>.
	 */
	public UseControllerDefinedProxyStrategy(ProxySelectionStrategy strategy)
	{
		// Rejected early so later calls on the strategy cannot fail.
		if (strategy == null) throw new NullPointerException("strategy");
		_proxy_strategy = strategy;
	}
	
	public iProxyAddressFactory getProxyCalculator() {
		return _proxy_strategy.getProxyCalculator();
	}

	/** Returns the controller's proxy strategy. */
	public ProxySelectionStrategy getControllerStrategy() {
		return _proxy_strategy;
	}

	public ProxySelectionStrategy getRemoteStrategy() {
		// Every call builds a new explicit strategy around the controller's factory, so the agent
		// proxies the same way.
		return new ExplicitProxySelectionStrategy(getProxyCalculator());
	}
	
	@Override
	public boolean equals(Object o)
	{
		// Equal when both wrap equal controller strategies; hashCode below mixes in the same
		// strategy to stay consistent.
		return (o instanceof UseControllerDefinedProxyStrategy &&
				_proxy_strategy.equals(
						((UseControllerDefinedProxyStrategy)o)._proxy_strategy));
	}
	
	@Override
	public int hashCode() {
		return getClass().hashCode() ^ _proxy_strategy.hashCode();
	}

    
    /**
     * Present although no Serializable type is shown among the implemented interfaces here.
     */
    private static final long serialVersionUID = -3329263544519673074L;

}
