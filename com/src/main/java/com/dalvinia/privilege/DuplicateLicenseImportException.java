package com.dalvinia.privilege;

import com.dalvinia.util.ByteArrayBuffer;

/**
 * Exception indicating that an attempted license import conflicts with an
 * existing privilege set.
 *
 *
 */
public class DuplicateLicenseImportException extends LicenseException
{
   /**
    * Package-private so only this package raises it.
    */
   DuplicateLicenseImportException(String message, PrivilegeSet existing, PrivilegeSet replacement) {
      super(message);
      _existing = existing;
      _replacement = replacement;
   }

   /**
    * Get the privilege-set in the PrivilegeManager for a duplicate serial of
    * the license being imported.
    *
    * @return
    *    existing duplicate privilege set
    */
   public PrivilegeSet getExistingPrivilegeSet() {
      return _existing;
   }

   /**
    * Get the parsed privilege-set which was attempted to be imported which has
    * the same serial number as the existing privilege set.
    *
    * @return
    *    parsed contents of the replacement license
    */
   public PrivilegeSet getReplacementPrivilegeSet() {
      return _replacement;
   }

   /**
    * Get the serialized form of the attempted replacement license if available.
    *
    * @return
    *    recovered serialized replacement license, or null if not available.
    */
   public ByteArrayBuffer getReplacementLicenseContent() {
      // Set after construction, possibly from another thread, which is why the field is volatile.
      // It stays null when setReplacementLicenseContent is never called.
      return _replacement_content;
   }

   void setReplacementLicenseContent(ByteArrayBuffer content) {
      _replacement_content = content;
   }

   /**
    * For serialization
    */
   private static final long serialVersionUID = 2384536630821960573L;

   /**
    * See getExistingPrivilegeSet()
    */
   private final PrivilegeSet _existing;

   /**
    * See getReplacementPrivilegeSet()
    */
   private final PrivilegeSet _replacement;

   /**
    * See getReplacementLicenseContent()
    */
   private volatile ByteArrayBuffer _replacement_content;
}
