/*
 * Works out the proxy for a URL by running a proxy auto-config script with Rhino. getScope builds
 * one script scope per instance and caches it: first the standard objects, then the helper script
 * from the preference file, then the script downloaded from the configured URL. The downloaded
 * bytes and charset are kept, so if an instance restored from serialization cannot download the
 * script again, it reloads the last good copy. getProxyAddressAndPort calls the script's
 * FindProxyForURL and keeps only a leading "PROXY host:port" entry, and getProxyAddress and
 * getProxyPort split that string.
 */
package com.dalvinia.net.http.proxy;

import com.aldelix.net.StreamUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.filing.PreferenceFile;
import com.dalvinia.javascript.VuContextFactory;
import com.dalvinia.net.http.auth.FixedIdentity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.StringTokenizer;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.Scriptable;

/**
 * This is the core class to support of nsProxyAutoConfig.js
 */
public class AutoProxyCalculator implements iProxyAddressFactory, Serializable
{
   /**
    * Constructs a proxy calculator for the given autoconfig url
    */
   public AutoProxyCalculator (final URL url, final FixedIdentity identity) throws JavaScriptException
   {
      _url = url;
      _proxy_credentials = identity;
   }

   /**
    * Returns true whenever a scope could be built, even if either script failed to load, so true
    * does not promise that FindProxyForURL exists.
    */
   public boolean useProxy()
   {
      Scriptable jsFindProxyForURL = null;
      try
      {
         // check for the call
         jsFindProxyForURL = getScope();
      }
      catch (Exception e)
      {
         // Any failure while building the scope leaves the local null, so the method answers false
         // instead of throwing.
         Debug.log.out("AutoProxyCalculator.useProxy()", e);
      }
      return jsFindProxyForURL != null;
   }
   public FixedIdentity getProxyCredentials ()
   {
      return _proxy_credentials;
   }
   /**
    * @return the proxy as a string.
    */
   public String getProxyAddress(String host, String URL) throws JavaScriptException
   {
      String proxy = getProxyAddressAndPort(host, URL);
      if (proxy == null)
         return null;
      // Expects a "host:port" string, for example "proxy.example:8080" gives "proxy.example".
      return proxy.substring(0, proxy.indexOf(':'));
   }
   public int getProxyPort (String host, String URL) throws JavaScriptException
   {
      String proxy = getProxyAddressAndPort(host, URL);
      if (proxy == null)
         return -1;
      // For "proxy.example:8080" the second token is "8080", which parses to 8080.
      StringTokenizer tokens = new StringTokenizer(proxy, ":");
      tokens.nextToken();
      return Integer.parseInt(tokens.nextToken());
   }
   public String getProxyAddressAndPort (String host, String URL)
   {
      Scriptable jsScope = getScope();
      // _scope is the same object as jsScope here, since getScope returns the cached field.
      Object jsFindProxyFunction = jsScope.get("FindProxyForURL", _scope);
      if (!(jsFindProxyFunction instanceof Function))
      {
         // The flag is read and set under the lock, so the missing-function message and script
         // dump are logged once, until loadContent clears the flag again.
         synchronized (this)
         {
            if (!_autoconfig_omitted)
            {
               StringBuilder buf = new StringBuilder();
               buf.append("AutoProxyCalculator - unable to locate function \"FindProxyForURL\":");
               if (_script_content != null)
               {
                  buf.append('\n');
                  buf.append(toString(_script_content, _script_charset));
               }
               else
                  buf.append(" no content");
               Debug.log.out(buf.toString());
               _autoconfig_omitted = true;
            }
         }
         return null;
      }
      // The script function is called as FindProxyForURL(url, host), so the URL parameter goes
      // first.
      Object[] args = new Object[] { URL, host };
      Function findproxy = (Function) jsFindProxyFunction;
      Context ctx = VuContextFactory.enterVuContext();
      String result;
      try
      {
         Object v = findproxy.call(ctx, jsScope, jsScope, args);
         result = Context.toString(v).trim();
      }
      finally
      {
         // The context is exited in finally so the thread's context is released even when the
         // script throws.
         VuContextFactory.exitVuContext();
      }
      if (_debug_lookup)
         Debug.log.out("AutoProxyCalculator lookup="+URL+" (host="+host+") "+"result="+result);

      String proxy;
      // Only a result starting with "PROXY " yields a proxy; "DIRECT" or any other answer gives
      // null.
      if (result == null || !result.startsWith(PROXY))
      {
         proxy = null;
      }
      else
      {
         // For "PROXY p:3128; DIRECT" the text between the prefix and the first semicolon gives
         // "p:3128"; without a semicolon the rest of the string is used.
         int semi = result.indexOf(';');
         if (semi < 0)
            semi = result.length();
         proxy = result.substring(PROXY.length(), semi);
      }
      return proxy;
   }

   /**
    * Synchronized so that only one thread builds the scope; later calls return the cached one.
    */
   private synchronized Scriptable getScope()
   {
      if (_scope != null)
         return _scope;
      Context ctx = VuContextFactory.enterVuContext();
      try
      {
         _scope = ctx.initStandardObjects(null);

         // try to load default script
         try
         {
            // The helper script is evaluated first so that its functions exist when the autoconfig
            // script runs.
            final PreferenceFile file = new PreferenceFile(NSPROXYAUTOCONFIGFILE);
            final URL source = file.getSource();
            Reader reader = new BufferedReader(new InputStreamReader(source.openStream()));
            ctx.evaluateReader(_scope, reader, "proxyconfig", 1, null);
            reader.close();
         }
         catch (IOException ex)
         {
            Debug.log.out("AutoProxyCalculator - unable to load initialization file", ex);
            // If the helper cannot be read, the autoconfig script is never loaded, yet this
            // partial scope is cached and returned.
            return _scope;
         }

         // now load Autoconfig js file
         try
         {
            // The script is fetched without a proxy, because the proxy is not known until the
            // script has run.
            URLConnection connection = _url.openConnection(Proxy.NO_PROXY);
            String charset = StreamUtils.getCharset(connection);

            byte[] buf = StreamUtils.readAndSaveAvailableBytes(connection.getInputStream(), null, false);
            loadContent(ctx, toString(buf, charset));
            // The content is saved only after it has been evaluated without error, so the fallback
            // copy is one that loaded.
            _script_content = buf;
            _script_charset = charset;
         }
         catch (Exception ex)
         {
            Debug.log.out("AutoProxyCalculator - unable to load autoconfig for "+_url, ex);
            // On a failed download, a previously saved copy, for example one restored by
            // deserialization, is evaluated in its place.
            if (_script_content != null)
               loadContent(ctx, toString(_script_content, _script_charset));
         }
      }
      finally
      {
         VuContextFactory.exitVuContext();
      }
      return _scope;
   }

   private void loadContent(Context ctx, String buf) throws JavaScriptException
   {
      if (_debug_autoconfig_trap)
         Debug.log.out(buf);
      ctx.evaluateString(_scope, buf, "proxyconfig", 1, null);
      // Clearing the flag lets a later missing FindProxyForURL be logged again.
      _autoconfig_omitted = false;
   }

   private static String toString(byte[] buf, String charset)
   {
      // Falls back to the platform default charset when the charset is null or not supported.
      String s = null;
      if (charset != null)
      {
         try
         {
            s = new String(buf, charset);
         }
         catch (UnsupportedEncodingException ex)
         {
            Debug.log.out("AutoProxyCalculator - no encoding "+charset, ex);
         }
      }
      if (s == null)
         s = new String(buf);
      return s;
   }

   /**
    * The scope and flag are transient, so a deserialized instance rebuilds the scope on first use.
    */
   private transient Scriptable _scope = null;
   private transient boolean _autoconfig_omitted = false;
   private String _script_charset = null;
   private byte[] _script_content = null;
   private final URL _url;
   private final FixedIdentity _proxy_credentials;

   /**
    * Both debug switches are read once, when the class loads.
    */
   public static boolean _debug_autoconfig_trap = DebugProperties.getDebugState("AutoProxy.trap");
   public static boolean _debug_lookup = DebugProperties.getDebugState("AutoProxyCalculator.lookup");

   private final static String NSPROXYAUTOCONFIGFILE = "nsProxyAutoConfig.js";
   private final static String PROXY = "PROXY ";

   static final long serialVersionUID = -5428371378346724521L;

}
