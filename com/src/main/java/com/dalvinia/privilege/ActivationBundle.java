package com.dalvinia.privilege;

import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

/**
 * What a licence activation request carries (LicenseActivationConnection): the licence file's
 * content and the workstation it is to be bound to (user identifier, user name, host name).
 */
public class ActivationBundle implements Serializable
{
   /**
    * @throws IOException if the licence file can not be read
    */
   public ActivationBundle(File license_file, String user_identifier, String user_name, String host_name)
      throws IOException
   {
      // The file's bytes are read once here, so the serialized bundle carries the content rather
      // than the path; later changes to the file are not seen.
      _license = FileUtilities.loadFile(license_file);
      _user_identifier = user_identifier;
      _user_name = user_name;
      _host_name = host_name;
   }

   /**
    * All fields are final and set only by the constructor.
    */
   private final byte[] _license;
   private final String _user_identifier;
   private final String _user_name;
   private final String _host_name;

   private static final long serialVersionUID = 1L;
}
