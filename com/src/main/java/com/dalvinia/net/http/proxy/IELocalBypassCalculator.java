package com.dalvinia.net.http.proxy;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Ignore addresses identified as "local" per the "Bypass Proxy for local addresses" option in IE.
 * This class can be used in conjunction with a combined/merged proxy calculator for IE.
 * This is a singleton: use IELocalBypassCalculator.INSTANCE.
 */
public class IELocalBypassCalculator implements iProxyIgnoreCalculator, Serializable
{
   private IELocalBypassCalculator ()
   {
   }

   public boolean ignore (String addr)
   {
      // A name with no dot, such as "intranet", counts as local and bypasses the proxy. A null
      // addr throws.
      int i = addr.lastIndexOf('.');
      return (i < 0);
   }

   /**
    * Keeps the singleton unique after deserialization.
    */
   private Object readResolve () throws ObjectStreamException
   {
       return INSTANCE;
   }
   public final static IELocalBypassCalculator INSTANCE = new IELocalBypassCalculator();

   static final long serialVersionUID = -4237954291611275751L;
}
