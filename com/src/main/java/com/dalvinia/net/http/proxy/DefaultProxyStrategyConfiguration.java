/*
 * Keeps one shared proxy strategy and test-case flag, restored from a preference file when
 * constructed and written back on each setStrategy by Java serialization, the strategy object and
 * then the boolean. The default pair, DEFAULT_STRATEGY with true, is stored by deleting the file.
 * getInstance creates the shared instance lazily, makeTemporaryInstance swaps in one backed by a
 * temporary file, and clearTemporaryInstance drops it so the next getInstance builds the
 * persistent one again.
 */
package com.dalvinia.net.http.proxy;

import com.aldelix.util.Debug;
import com.dalvinia.filing.PreferenceFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;

/**
 * This class persists the proxy settings (browser/explicit/autoconfig/none) in a preference file.
 */
public class DefaultProxyStrategyConfiguration implements ProxyStrategyConfiguration
{

   private DefaultProxyStrategyConfiguration (final PreferenceFile f)
   {
      if (f == null)
         throw new NullPointerException("file");
      _persisted_file = f;
      // Any value that cannot be restored keeps its field default.
      restorePersistedStrategy();
   }

   public synchronized ProxySelectionStrategy getStrategy ()
   {
      return _strategy;
   }

   public synchronized boolean willProxifyTestcase ()
   {
      return _proxify_testcase;
   }

   public synchronized void setStrategy (final ProxySelectionStrategy strategy, final boolean willProxifyTestcase) throws IOException
   {
      if (strategy == null)
         throw new NullPointerException("strategy");
      _strategy = strategy;
      _proxify_testcase = willProxifyTestcase;
      final File dest = _persisted_file.getDestination();
      // The default pair is stored as no file, matching what a missing file restores to.
      if (strategy.equals(ProxySelectionStrategies.DEFAULT_STRATEGY) && willProxifyTestcase)
      {
         dest.delete();
      }
      else
      {
         // The fields are already updated, so an IOException here leaves memory changed while the
         // file keeps its old contents.
         final FileOutputStream fout = new FileOutputStream(dest);
         try
         {
            final ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(fout));
            out.writeObject(strategy);
            out.writeBoolean(willProxifyTestcase);
            out.close();
         }
         finally
         {
            // Closing the object stream also closes fout; the close in finally makes sure the file
            // is closed when writing fails.
            fout.close();
         }
      }
   }

   public synchronized void resetDefault ()
   {
      _strategy = ProxySelectionStrategies.DEFAULT_STRATEGY;
      _proxify_testcase = true;
      _persisted_file.deleteDestination();
   }

   private void restorePersistedStrategy ()
   {
      final URL url = _persisted_file.getSource();
      // With no readable source, the defaults set on the fields stay in place.
      if (url == null)
         return;
      try
      {
         final InputStream fin = url.openStream();
         try
         {
            final ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(fin));
            // Must read in the same order setStrategy writes: the strategy object, then the
            // boolean.
            _strategy = (ProxySelectionStrategy) in.readObject();
            _proxify_testcase = in.readBoolean();
            in.close();
         }
         finally
         {
            fin.close();
         }
      }
      catch (Exception ex)
      {
         Debug.log.out("DefaultProxyStrategyConfiguration: unable to restore configuration from "+url, ex);
      }
   }

   public static synchronized DefaultProxyStrategyConfiguration getInstance ()
   {
      if (INSTANCE == null)
         INSTANCE = new DefaultProxyStrategyConfiguration(new PreferenceFile(PERSISTED_PROXY_SETTINGS));
      return INSTANCE;
   }

   public static synchronized DefaultProxyStrategyConfiguration makeTemporaryInstance (final String name) throws IOException
   {
      // Replaces any existing shared instance, including the persistent one.
      INSTANCE = new DefaultProxyStrategyConfiguration(new PreferenceFile(null, "ProxyStrategy-"+name, ".tmp"));
      return INSTANCE;
   }

   public static synchronized void clearTemporaryInstance ()
   {
      INSTANCE = null;
   }

   private static DefaultProxyStrategyConfiguration INSTANCE = null;
   private final PreferenceFile _persisted_file;
   private ProxySelectionStrategy _strategy = ProxySelectionStrategies.DEFAULT_STRATEGY;
   private boolean _proxify_testcase = true;

   private final static String PERSISTED_PROXY_SETTINGS = "ProxyStrategy.cfg";
}
