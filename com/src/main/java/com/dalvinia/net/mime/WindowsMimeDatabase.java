/*
 * Reads MIME mappings from the Windows registry under HKEY_CLASSES_ROOT. The constructor opens the
 * content-type key once and holds it until close. Lookups from type to extension open a subkey of
 * that held key, while lookups from extension to type open the extension's own key on each call. A
 * missing key shows up as NoSuchElementException and is treated as no match.
 */
package com.dalvinia.net.mime;

import com.aldelix.util.Debug;
import com.dalvinia.windows.registry.RegistryKey;
import com.dalvinia.windows.registry.RegistryRoot;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collection;
import java.util.NoSuchElementException;

class WindowsMimeDatabase extends MimeDatabase implements Closeable
{
   /**
    * Both exceptions reach the caller; getSystemDatabase catches them, logs the first failure and
    * returns null.
    */
   WindowsMimeDatabase() throws IOException, NoSuchElementException {
      // 131072 = READ_CONTROL access to the key
      _system_mime_database = RegistryRoot.HKEY_CLASSES_ROOT.openSubKey(WINDOWS_MIME_DATABASE, 131072);
   }
   
   @Override
   public boolean collectExtensions(Collection<? super String> extensions, 
                                    String mime_type) {
      try {
         RegistryKey mime_header;
         String file_extension;

         // 1 = KEY_QUERY_VALUE access to the key
         mime_header = _system_mime_database.openSubKey(mime_type, 1);
         // The subkey opened above is named by the MIME type itself, and its Extension value holds
         // a single extension.
         try {
            file_extension = mime_header.getStringValue("Extension");
         } finally {
            // Closed in finally so the subkey is released even when reading its value fails.
            mime_header.close();
         }
            
         // At most one extension is contributed per type. The result is whatever add returns, so a
         // set that already holds the extension gives false. Normalizing turns ".TXT" into "txt".
         return extensions.add(MimeDatabase.normalizeFileExtension(file_extension));

      } catch (NoSuchElementException ex) {

         // mime type is not in registry
         return false;

      } catch (IOException ex) {
         Debug.log.out("WindowsMimeDatabase - Unable to query Windows MIME "
               + "database for Content Type " + mime_type, ex);
      }

      // error fall through
      return false;
   }

   @Override
   public String getMimeTypeForExtension(String file_extension) {
      // withPrefix makes both "txt" and ".txt" open the key named ".txt".
      try {
         // 1 = KEY_QUERY_VALUE access to the key
         RegistryKey ext_key = (
            RegistryRoot.HKEY_CLASSES_ROOT.openSubKey(
               MimeDatabase.withPrefix(file_extension), 1));
         try {
            String content_type;
            
            content_type = ext_key.getStringValue("Content Type");

            return content_type;
            
         } finally {
            ext_key.close();
         }

      } catch (NoSuchElementException ex) {
         // extension not found - this is ok
      } catch (IOException ex) {
         // IO failures are logged and then fall through to return null, the same result as a
         // missing key.
         Debug.log.out("WindowsMimeDatabase - unable to query mime type for extension " + file_extension, ex);
      }

      return null;
   }
   
   public void close() throws IOException {
      _system_mime_database.close();
   }
   
   private static final String WINDOWS_MIME_DATABASE = "MIME\\DataBase\\Content Type";
   
   private final RegistryKey _system_mime_database;
}
