/*
 * Holds fixed HTTP and HTTPS proxy hosts and ports copied from browser settings and answers by the
 * protocol string; the host argument is ignored. Lookups return null or -1 until setProxySettings
 * has been called.
 */
package com.dalvinia.net.http.proxy;

import com.aldelix.browser.BrowserProxySettings;
import com.dalvinia.net.http.auth.FixedIdentity;

import java.io.Serializable;

/**
 * Calculation for the Basic Proxy
 */

public class BasicProxyCalculator implements iProxyAddressFactory, Serializable
{

   /**
    * Lookups return null or -1 until this has run; it also clears both cached "host:port" strings
    * so they are rebuilt from the new values.
    */
   public void setProxySettings(BrowserProxySettings proxySettings)
   {
      // "http"
      this._strHttpAddress = proxySettings.getProxyHost(HTTP);
      // "https"
      this._strHttpSSLAddress = proxySettings.getProxyHost(HTTPS);
      // "http"
      this._iHttpPort = proxySettings.getProxyPort(HTTP);
      // "https"
      this._iHttpSSLPort = proxySettings.getProxyPort(HTTPS);
      this._proxy_credentials = proxySettings.getProxyCredentials();
      this._strHttpAddressAndPort = null;
      this._strHttpSSLAddressAndPort = null;
   }

   public String getProxyAddress(String host, String protocol)
   {
      // "https" is tested first because "https" also starts with "http".
      if (protocol.startsWith(HTTPS))
         return this._strHttpSSLAddress;
      else
         if (protocol.startsWith(HTTP))
            return this._strHttpAddress;
         else
            return null;
   }

   public int getProxyPort(String host, String protocol)
   {
      if (protocol.startsWith(HTTPS))
         return this._iHttpSSLPort;
      else
         if (protocol.startsWith(HTTP))
            return this._iHttpPort;
         else
            return -1;
   }

   /**
    * The joined value is cached on first use and cleared when the proxy settings are set
    * again.
    */
   public String getProxyAddressAndPort (String host, String protocol)
   {
      if (protocol.startsWith(HTTPS))
      {
         // For host "proxy" and port 8080 this caches "proxy:8080"; with no address it stays null,
         // and an unset port gives "proxy:-1".
         if (_strHttpSSLAddressAndPort == null && _strHttpSSLAddress != null)
            _strHttpSSLAddressAndPort = _strHttpSSLAddress+":"+_iHttpSSLPort;
         return _strHttpSSLAddressAndPort;
      }
      else
         if (protocol.startsWith(HTTP))
         {
            if (_strHttpAddressAndPort == null && _strHttpAddress != null)
               _strHttpAddressAndPort = _strHttpAddress+":"+_iHttpPort;
            return _strHttpAddressAndPort;
         }
         else
            return null;
   }

   public boolean useProxy ()
   {
      // True when either address is set; the ports are not checked.
      return _strHttpAddress != null || _strHttpSSLAddress != null;
   }

   public FixedIdentity getProxyCredentials ()
   {
      return _proxy_credentials;
   }

   protected String _strHttpAddress   = null;
   protected String _strHttpAddressAndPort = null;
   protected String _strHttpSSLAddress = null;
   protected String _strHttpSSLAddressAndPort = null;
   protected int _iHttpPort           = -1;
   protected int _iHttpSSLPort        = -1;
   private FixedIdentity _proxy_credentials;

   protected static String HTTP = "http";
   protected static String HTTPS = "https";

   static final long serialVersionUID = -8113143407132693809L;
}
