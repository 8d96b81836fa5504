package com.dalvinia.net.http.proxy;

import com.aldelix.trainer.controller.engines.BaseRemoteEngineConfiguration;
import com.aldelix.trainer.controller.engines.EngineConfiguration;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.aldelix.trainer.controller.engines.EnginePlaybackManager;
import com.aldelix.util.Debug;
import com.dalvinia.net.hostname.HostPort;
import com.dalvinia.net.hostname.HostnameResolver;
import com.dalvinia.net.hostname.LocalHostnameResolverFactory;

import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * This class determines whether the engine/engines will auto-select their proxy or not.
 * If any active remote engine has an address that is not site-local, the proxy is auto-selected;
 * otherwise the controller default is used.
 */

public class EngineDeferredProxySelectionStrategy extends DeferredProxySelectionStrategy
{
   @Override
   public ProxySelectionStrategy selectStrategy ()
   {
      final EnginePlaybackManager pbmgr = EngineConfigurationManager.INSTANCE.getPlaybackManager();
      final HostnameResolver resolver = LocalHostnameResolverFactory.INSTANCE.createResolver();
      // Local engines are skipped. A remote engine with no address is logged and skipped.
      for (final EngineConfiguration engine: pbmgr.getActiveConfigurations())
      {
         if (engine instanceof BaseRemoteEngineConfiguration)
         {
            final HostPort hp = ((BaseRemoteEngineConfiguration) engine).getAddress();
            if (hp == null)
            {
               Debug.log.out("EngineDeferredProxySelectionStrategy: missing address for engine configuration "+engine.getEngineName());
            }
            else
            {
               final java.util.Set<InetSocketAddress> addrs = hp.toAllSocketAddresses(resolver);
               // if any of the engines is external, then ask for the proxified address
               // proxify the address iff the engine is external
               for (final InetSocketAddress addr: addrs)
               {
                  final InetAddress a = addr.getAddress();
                  // Unresolved addresses (null) are ignored, and loopback counts as not
                  // site-local.
                  if (a != null && !a.isSiteLocalAddress())
                  {
                     // at least one non-site-local address: automatically detect proxy
                     return ProxySelectionStrategies.AUTO_SELECT;
                  }
               }
            }
         }
      }
      return ProxySelectionStrategies.USE_CONTROLLER_DEFAULT;
   }

   /**
    * Instances hold no state, so all of them are equal.
    */
   @Override
   public boolean equals (final Object o)
   {
      return (o instanceof EngineDeferredProxySelectionStrategy);
   }

   @Override
   public int hashCode ()
   {
      return getClass().hashCode() + 17;
   }

   private static final long serialVersionUID = -2626048136467080200L;
}
