/*
 * Combines several MIME databases into one and asks them in the order given to the constructor. A
 * lookup by extension stops at the first database that answers. Extension collection gathers
 * results from every database, and closing closes each one in turn.
 */
package com.dalvinia.net.mime;

import com.aldelix.util.ArrayUtils;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collection;

class JoinedDatabase extends MimeDatabase implements Closeable
{
   public JoinedDatabase(MimeDatabase... databases) {
      // Rejecting null entries here means the loops below can call every element without checking
      // it.
      int i = ArrayUtils.indexOf(databases, null);
      if (i >= 0) {
         throw new IllegalArgumentException("null database at index " + i);
      }
      _databases = databases;
   }
   
   @Override
   public String getMimeTypeForExtension(String extension) {
      String mime_type = null;
      // The loop stops at the first non-null answer, so earlier databases take precedence; if none
      // match, the result stays null.
      for (int i = 0; i < _databases.length && mime_type == null; i++) {
         mime_type = _databases[i].getMimeTypeForExtension(extension);
      }
      return mime_type;
   }
   
   @Override
   public boolean collectExtensions(Collection<? super String> extensions, String mime_type) {
      boolean contributed = false;
      for (MimeDatabase db : _databases) {
         // The non-short-circuit |= makes sure every database is asked, even after one has already
         // contributed.
         contributed |= db.collectExtensions(extensions, mime_type);
      }
      return contributed;
   }

   @Override
   public void close() throws IOException {
      IOException last_error = null;
      // Every database is closed even when an earlier one fails; only the last IOException is
      // rethrown and earlier ones are dropped.
      for (MimeDatabase db : _databases) {
         try {
            db.close();
         } catch (IOException ex) {
            last_error = ex;
         }
      }
      if (last_error != null) {
         throw last_error;
      }
   }
   
   private final MimeDatabase[] _databases;
}
