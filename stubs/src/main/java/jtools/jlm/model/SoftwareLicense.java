/*
 * Stand-in for jtools.jlm.model.SoftwareLicense from the maker's licence library, which is not
 * served by any registry. The original verifies a signed licence file and yields its properties.
 * This build holds no verification key, so the stand-in accepts no licence: every licence is
 * refused, whatever its content, and the program runs unlicensed (demo limits apply).
 */
package jtools.jlm.model;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class SoftwareLicense
{
   private SoftwareLicense(Properties properties)
   {
      _properties = properties;
   }

   /**
    * Reads a licence from in and verifies it with the given keys. Always refuses: no licence can be
    * verified in this build.
    *
    * @throws IOException always, naming the refusal
    */
   public static SoftwareLicense createSoftwareLicense(byte[] public_key, byte[] encryption_key, InputStream in)
      throws IOException, ClassNotFoundException
   {
      throw new IOException("licence refused: this build cannot verify licences");
   }

   /** The verified licence's properties. */
   public Properties getLicenseProperties()
   {
      return (Properties)_properties.clone();
   }

   private final Properties _properties;
}
