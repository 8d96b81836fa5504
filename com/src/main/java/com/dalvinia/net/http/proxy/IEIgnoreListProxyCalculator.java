package com.dalvinia.net.http.proxy;

import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A Proxy Calc Wrapper for a list of IP's or Hosts/ Domains to proxy ignore in IE
 */
public class IEIgnoreListProxyCalculator implements Serializable, iProxyIgnoreCalculator, iProxyAddressFactory
{
   /**
    * Constructor to take in the list of IP's or Host/Domains that should NOT go through the proxy
    * @param i_list
    */
   public IEIgnoreListProxyCalculator (ArrayList i_list)
   {
      _list = i_list;
   }

   public void setSubFactory (iProxyAddressFactory i_sub_factory)
   {
      _sub_factory = i_sub_factory;
   }

   /**
    * Method checks to see if the specified address exactly matches any of the IP's or Domains to not proxy.
    * Anything that matches does not need to be merged with the proxy addresses list
    * @param i_addr
    * @return true if address should be ignored - don't go through the proxy
    * @return false if address should use the PROXY
    */
   public boolean ignore (String i_addr)
   {
      if (i_addr == null)
         return false;
      
      if (_list == null)
         return false;

      for (int x = 0; x < _list.size(); x++)
      {
         // Match is exact and case-sensitive; entries must all be Strings.
         if (i_addr.compareTo( (String) _list.get(x)) == 0)
            return true;
      }

      return false;
   }

   /**
    * Method gets the proxy address for the proxy in IE.
    */
   public String getProxyAddress (String i_host_name, String i_addr) throws Exception
   {
      if (ignore(i_host_name))
         return null;
      // Throws NullPointerException if no sub factory was set.
      return _sub_factory.getProxyAddress(i_host_name, i_addr);
   }

   /**
    * Method gets the proxy address and port for the proxy in IE.
    */
   public String getProxyAddressAndPort (String i_protocol, String i_addr) throws Exception
   {
      // The first argument is what is checked against the ignore list.
      if (ignore(i_protocol))
         return null;
      return _sub_factory.getProxyAddressAndPort(i_protocol, i_addr);
   }

   /**
    * Method gets the proxy port for the proxy in IE.
    */
   public int getProxyPort (String i_host_name, String i_addr) throws Exception
   {
      if (ignore(i_host_name))
         return -1;
      return _sub_factory.getProxyPort(i_host_name, i_addr);
   }

   public boolean useProxy ()
   {
      // True whenever a sub factory is present, without asking it.
      if (_sub_factory == null)
         return false;
      else
         return true;
   }

   public FixedIdentity getProxyCredentials ()
   {
      if (_sub_factory == null)
         return null;
      else
         return _sub_factory.getProxyCredentials();
   }

   public boolean equals (Object object)
   {
      if (object == this)
         return true;
      if (! (object instanceof IEIgnoreListProxyCalculator))
         return false;
      IEIgnoreListProxyCalculator other = (IEIgnoreListProxyCalculator) object;
      return Utils.equal(_sub_factory, other._sub_factory)
            && Utils.collectivelyEqual(_list, other._list);
   }

   public int hashCode ()
   {
      int hash = getClass().hashCode();
      // A null list or sub factory adds nothing to the hash.
      if (_list != null)
         hash ^= _list.hashCode();
      if (_sub_factory != null)
         hash ^= _sub_factory.hashCode();
      return hash;
   }

   // Reference to List of items that should not use the proxy
   private ArrayList _list             = null;
   // reference to the proxy address factory
   private iProxyAddressFactory _sub_factory;

   static final long serialVersionUID = -1889603319583407479L;
}
