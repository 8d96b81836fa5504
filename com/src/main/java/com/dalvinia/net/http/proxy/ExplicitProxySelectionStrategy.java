/*
 * Always hands out the one non-null address factory it was built with. Equality and hashing go
 * through that factory, so two strategies with equal factories are equal.
 */
package com.dalvinia.net.http.proxy;

/**
 * This Strategy always uses the explicitly given proxy address factory.
 */

public class ExplicitProxySelectionStrategy implements ProxySelectionStrategy
{
   public ExplicitProxySelectionStrategy (final iProxyAddressFactory factory)
   {
      // The factory is checked here, so equals and hashCode can call it without a null check.
      if (factory == null)
         throw new NullPointerException("factory");
      _proxy_factory = factory;
   }

   public iProxyAddressFactory getProxyCalculator ()
   {
      return _proxy_factory;
   }

   @Override
   public boolean equals (Object obj)
   {
      if (!(obj instanceof ExplicitProxySelectionStrategy))
         return false;
      return _proxy_factory.equals(((ExplicitProxySelectionStrategy) obj)._proxy_factory);
   }

   @Override
   public int hashCode ()
   {
      // Mixing in the class hash keeps this from colliding with the factory's own hash.
      return getClass().hashCode() ^ _proxy_factory.hashCode();
   }

   private final iProxyAddressFactory _proxy_factory;

   private static final long serialVersionUID = 4088304947977954120L;
}
