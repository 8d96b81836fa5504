package com.dalvinia.net.http.proxy;

import java.io.Serializable;

/**
 * A basic case of an inherited Proxy strategy configuration.  In this case, the sub configuration.  This class provides
 * the basic ability to specify when a strategy is the same as the parent and when it is different
 * Class has public methods to get the proxy strategy and to ask if the test case proxies
 */

public class BasicInheritableProxyStrategyConfiguration implements InheritableProxyStrategyConfiguration, Serializable
{
   public BasicInheritableProxyStrategyConfiguration ()
   {
      this(null);
   }

   public BasicInheritableProxyStrategyConfiguration (final ProxyStrategyConfiguration parent_configuration)
   {
      _parent_config = parent_configuration;
   }

   /**
    * With no parent, this defers to the shared persisted default configuration.
    */
   public ProxyStrategyConfiguration getParent ()
   {
      if (_parent_config == null)
         return DefaultProxyStrategyConfiguration.getInstance();
      return _parent_config;
   }

   /**
    * A null _strategy means inherit from the parent; setStrategy never stores null.
    */
   public synchronized boolean isUsingDefault ()
   {
      return _strategy == null;
   }

   public synchronized void resetDefault ()
   {
      _strategy = null;
   }

   /**
    * Get the hierarchical strategy:  The original strategy, or the parents.
    */

   public synchronized ProxySelectionStrategy getStrategy ()
   {
      // Both the strategy and the testcase flag come from the parent together; they are never
      // mixed.
      if (isUsingDefault())
         return getParent().getStrategy();
      return _strategy;
   }

   public synchronized boolean willProxifyTestcase ()
   {
      if (isUsingDefault())
         return getParent().willProxifyTestcase();
      return _proxify_testcase;
   }

   /**
    * _proxify_testcase matters only while a strategy is set.
    */
   public synchronized void setStrategy (final ProxySelectionStrategy strategy, final boolean willProxifyTestcase)
   {
      if (strategy == null)
         throw new NullPointerException("strategy");
      _strategy = strategy;
      _proxify_testcase = willProxifyTestcase;
   }

   /**
    * The original strategy--or it is null to delegate to the parent
    */
   private ProxySelectionStrategy _strategy;

   /**
    * What to do with test case proxification...
    */
   private boolean _proxify_testcase;

   /**
    * The parent strategy
    */
   private final ProxyStrategyConfiguration _parent_config;

   private static final long serialVersionUID = -1958041912858196606L;

}
