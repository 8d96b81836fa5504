package com.dalvinia.net.mime;

import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.MimeTypeMap;

import java.io.IOException;
import java.util.Collection;
import java.util.NoSuchElementException;

/**
 * Important features of a mime database. Does not include features for modifying
 * the database.
 */
public abstract class MimeDatabase
{
   /**
    * Get the mime type registered for the given file extension, if it is 
    * known.
    * 
    * @param extension
    *    file extension to look for
    * 
    * @return
    *    mime type for the file extension, or null if there is no known match
    */
   public abstract String getMimeTypeForExtension(String extension);
   
   /**
    * Get a list of the file extensions which match the given mime type. If 
    * this is being used to present a list of file extensions to a user, the
    * caller should be careful to normalize the file extension and potentially
    * remove duplicate extensions.
    * 
    * @param extensions
    *    target collection where found file extensions will be stored
    * @param mime_type
    *    mime type to look for
    *    
    * @return
    *    true if any extensions were found for the given mime type
    */
   public abstract boolean collectExtensions(Collection<? super String> extensions,
                                             String mime_type);
   
   /**
    * Close the database's open resources, if it was opened by the class. This
    * method may do nothing if the class does not hold any temporary resources.
    * 
    * @throws IOException
    */
   public void close() throws IOException {
      // do nothing by default.
   }
   
   /**
    * Normalize the given file extension, removing a leading period (if given)
    * and converting to all lower case.
    * 
    * @param extension
    *    file extension to normalize
    *    
    * @return
    *    normalized file extension
    */
   public static String normalizeFileExtension(String extension) {
      // Only one leading period is removed, so "..txt" becomes ".txt". A null extension throws
      // NullPointerException.
      if (extension.startsWith(".")) {
         extension = extension.substring(1);
      }
      
      // Lowercasing uses the default locale.
      return extension.toLowerCase();
   }
   
   /**
    * Add the period prefix to the given file extension, if it does not already
    * have one.
    * 
    * @param extension
    *    file extension to prefix
    *    
    * @return
    *    form of the file extension with the period prefix
    */
   public static String withPrefix(String extension) {
      // Example: "txt" becomes ".txt" and ".txt" is returned unchanged.
      if (!extension.startsWith(".")) {
         extension = '.' + extension;
      }
      
      return extension;
   }
   
   /**
    * Get an extensive default mime type database for the system being run. On
    * windows, this will get all registered mime types for the system.
    * 
    * @return
    *    mime type database joined with the system database if one is
    *    available, otherwise the default mime type map
    */
   public static MimeDatabase getExtensiveDatabase() {
      // The built-in map is passed first, so its answers win over the system registry for any
      // extension both of them know.
      MimeDatabase system = getSystemDatabase();
      if (system != null) {
         return new JoinedDatabase(MimeTypeMap.INSTANCE, system);
      } else {
         return MimeTypeMap.INSTANCE;
      }
   }

   /**
    * Get the database native to the system running the JVM, if it is available.
    * At this time, it is only possible to retrieve a database for Windows.
    * 
    * @return
    *    system mime type database, or null if no database could be retrieved
    */
   public static MimeDatabase getSystemDatabase() {
      // Non-Windows systems never get a system database; null tells callers to use only the
      // built-in map.
      if (SystemFactory.getInstance().getSystem().isWindows()) {
         try {
            return new WindowsMimeDatabase();
         } catch (NoSuchElementException ex) {
            // Only the first failure is logged, so repeated calls do not flood the log. The flag
            // is not synchronized, so concurrent callers may each log once.
            if (_emit_error_messages) {
               Debug.log.out("MimeDatabases.getSystemDatabase - could not "
                             + "locate Windows MIME database", ex);
               _emit_error_messages = false;
            }
            return null;
         } catch (IOException ex) {
            if (_emit_error_messages) {
               Debug.log.out("MimeDatabases.getSystemDatabase - unable to open "
                             + "Windows MIME database", ex);
               _emit_error_messages = false;
            }
            return null;
         }
      } else {
         return null;
      }
   }
   
   /**
    * Cleared after the first logged failure and never set again.
    */
   private static boolean _emit_error_messages = true;
}
