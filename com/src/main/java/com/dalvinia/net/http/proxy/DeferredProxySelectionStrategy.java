package com.dalvinia.net.http.proxy;

/**
 * This deferred proxy selection strategy is implemented as a function (which determines what to do at runtime)
 */

public abstract class DeferredProxySelectionStrategy implements ProxySelectionStrategy
{
   public abstract ProxySelectionStrategy selectStrategy ();

   /**
    * Get the proxy calculator from the deferred proxy selection strategy
    */
   public iProxyAddressFactory getProxyCalculator ()
   {
      return selectStrategy().getProxyCalculator();
   }

   /**
    * Provide the fixed proxy selection strategy from the deferred proxy
    */
   public static ProxySelectionStrategy simplify (ProxySelectionStrategy strategy)
   {
      // Deferred strategies can be nested, so this loops until it reaches a strategy that is not
      // deferred.
      while (strategy instanceof DeferredProxySelectionStrategy)
         strategy = ((DeferredProxySelectionStrategy) strategy).selectStrategy();
      return strategy;
   }

   private static final long serialVersionUID = -7041009996385820202L;
}
